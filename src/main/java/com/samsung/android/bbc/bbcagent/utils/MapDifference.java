/*
 * Compares two maps, treating a null map as empty, and reports key sets. It can report the keys
 * found only in right, the keys found only in left, and the keys present in both whose values
 * differ. The maps are held by reference and every call recomputes its answer, so later changes to
 * the callers' maps appear in later results.
 */
package com.samsung.android.bbc.bbcagent.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapDifference<K,V>{

    private Map<K,V> left;

    private Map<K,V> right;

    public MapDifference(Map<K,V>left, Map<K,V>right) {
        if(left!=null) {
            this.left=left;
        } else {
            this.left = new HashMap<K,V>();
        }
        if(right!=null) {
            this.right=right;
        } else {
            this.right = new HashMap<K,V>();
        }
    }

    /**
     * Returns a new set that the caller may modify without affecting either map. Example: left
     * {a,b} and right {b,c} give {c}.
     */
    public Set<K> getAdded(){
        Set<K> leftCopy= left.keySet();
        Set<K> rightCopy= new HashSet<K>(right.keySet());
        rightCopy.removeAll(leftCopy);
        return rightCopy;
    }

    public Set<K> getDeleted(){
        Set<K> leftCopy = new HashSet<K>(left.keySet());
        Set<K> rightCopy= right.keySet();
        leftCopy.removeAll(rightCopy);
        return leftCopy;
    }

    /**
     * Keeps left's entries that have no equal entry in right, then drops those whose key is
     * missing from right. What remains are keys present on both sides with unequal values,
     * compared by equals. Example: left {a=1,b=2} and right {a=1,b=3,c=4} give {b}.
     */
    public Set<K> getChanged(){
        // Copies the maps so that removing from the entry-set views leaves the stored maps
        // untouched.
        HashMap<K,V> leftCopy = new HashMap<K,V>(left);
        HashMap<K,V> rightCopy = new HashMap<K,V>(right);
        Set<Map.Entry<K,V>>   leftEntries= leftCopy.entrySet();
        Set<Map.Entry<K,V>>   rightEntries=rightCopy.entrySet();
        leftEntries.removeAll(rightEntries);
        Set<K> deletedEntries=getDeleted();
        Iterator<Map.Entry<K,V>>  item=leftEntries.iterator();
        while(item.hasNext()){
            Map.Entry<K,V> next= item.next();
            if(deletedEntries.contains(next.getKey())){
                item.remove();
            }
        }
        Set<K> changedKeys=new HashSet<K>();
        for(Map.Entry<K,V> entry:leftEntries){
            changedKeys.add(entry.getKey());
        }
        return changedKeys;
    }
}
