/*
 * Debug service that prints the agent's state when a dump is requested: whether BBCAgentService is
 * running, every shared-preferences file, and a fixed list of database tables. Starting the
 * service arms a two-minute timer that stops it, and dump cancels that timer and stops the service
 * itself once output is written. Table output goes from dumptable to dumpCursor, then to
 * dumpColumnNames and dumpCurrentRow, which build the text in a StringBuilder before it reaches
 * the writer.
 */
package com.samsung.android.bbc.test;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;

import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;

public class BBCDebugService extends Service {

    /**
     * Posted by onStartCommand and removed in dump; the same instance is kept in a field so that
     * removeCallbacks can find it.
     */
    private Runnable stop = new Runnable() {
        @Override
        public void run() {
            Log.e("BBCDebugService", "stopped");
            BBCDebugService.this.stopSelf();
        }
    };

    private Handler handler = new Handler();

    public BBCDebugService() {
        Log.d("BBCDebugService", "BBCDebugService()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start posts another stop. START_STICKY lets the system recreate the service if its
        // process is killed.
        handler.postDelayed(stop, 120000); // 2 min
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("Dump bbc agent");
        try {
            pw.println("BBCAgentService isRunning = " + BBCAgentService.isRunning());
            readAllSharedPrefs(pw);
            readDb(pw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(stop);
        stopSelf();
    }

    private void readAllSharedPrefs(PrintWriter pw) {
        File prefsdir = new File(this.getApplicationInfo().dataDir, "shared_prefs");

        pw.println();
        pw.println("SharedPreferences START");
        pw.println();

        // When the directory is missing, only the START and END markers are printed.
        if (prefsdir.exists() && prefsdir.isDirectory()) {
            String[] list = prefsdir.list();
            for (String file : list) {
                // Only preferences files end in ".xml"; the suffix is dropped to get the name.
                if (!file.endsWith(".xml")) {
                    continue;
                }
                // getSharedPreferences takes the name without the suffix, e.g. "settings" for
                // settings.xml.
                String preffile = file.substring(0, file.length() - 4);
                pw.println(preffile);
                SharedPreferences sp = getSharedPreferences(preffile, MODE_PRIVATE);
                Map<String, ?> map = sp.getAll();
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    // Each entry goes both to standard output and to the dump writer.
                    System.out.println("key is " + entry.getKey() + " and value is " + entry.getValue());
                    pw.println(entry.getKey() + "  : " + entry.getValue());
                }
                pw.println();
            }
        }
        pw.println("SharedPreferences END");
        pw.println();
    }

    private void readDb(PrintWriter pw) {
        // Only seams_apps_info is read with a column list; every other table passes null.
        String[] seamsprojection = {"_id", "packageName", "app_type", "seams_container_id", "option"};
        dumptable(pw, "bbc_apps", null);
        dumptable(pw, "prereq", null);
        dumptable(pw, "seams_apps_info", seamsprojection);
        dumptable(pw, "seams_container_info", null);
        dumptable(pw, "debug_logs", null);
        dumptable(pw, "bbc_global_property", null);
        dumptable(pw, "sp_info", null);
    }

    /**
     * Prints nothing for an empty table or a null cursor, and closes any cursor it gets.
     */
    private void dumptable(PrintWriter pw, String table, String[] projection) {
        BBCDBHelper db = BBCDBHelper.getInstance(this);
        StringBuilder sb = new StringBuilder();
        Cursor c = db.query(table, projection);
        if (c != null && c.getCount() > 0) {
            pw.println("Dump table " + table);
            pw.println();
            dumpCursor(c, sb);
            pw.append(sb.toString());
            pw.println();
            pw.println("====================================================");
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Writes a header line, then one line per row, and finally puts the cursor back at its
     * starting position so the caller sees it unchanged.
     */
    public static void dumpCursor(final Cursor cursor, StringBuilder sb) {
        if (cursor == null) {
            return;
        }

        final int startPos = cursor.getPosition();
        if (cursor.getCount() > 0) {
            BBCDebugService.dumpColumnNames(cursor, sb);
        }

        // Rewinding to -1 makes the first moveToNext land on row 0, whatever the cursor's current
        // position.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            BBCDebugService.dumpCurrentRow(cursor, sb);
        }

        cursor.moveToPosition(startPos);
    }

    public static void dumpColumnNames(final Cursor cursor, StringBuilder sb) {
        final String[] cols = cursor.getColumnNames();

        for(String col: cols) {
            sb.append("     " + col);
        }
        sb.append("\n\n");
    }

    /**
     * Formats a row as its position followed by " | value" for each column, e.g. "0 => | 1 | abc".
     * A column that getString rejects shows as "<unprintable>".
     */
    public static void dumpCurrentRow(final Cursor cursor, StringBuilder sb) {
        final String[] cols = cursor.getColumnNames();

        sb.append(cursor.getPosition() + " =>");
        for(int i = 0; i < cols.length; i++) {
            String str;
            try {
                str = cursor.getString(i);
            } catch(SQLiteException e) {
                str = "<unprintable>";
            }
            sb.append(" | " + str);
        }
        sb.append("\n");
    }
}
