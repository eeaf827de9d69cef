package com.syrorio.nodelink.utils;

import java.util.LinkedList;

/**
 * This just allows us to have a pool of objects (which we will manage outside of this structure)
 */
public class PacketPool<T> {
    
    /**
     * Caps how many idle objects are kept; objects returned beyond it are dropped.
     */
    final int max;
    
    public PacketPool(int maxSize){
        this.max = maxSize;
    }
    
    final LinkedList<T> list = new LinkedList<T>();
    
    /**
     * Returns null when empty, so callers have to create a new object then. The pool has no
     * synchronization of its own.
     */
    public T getFromPool(){
        if (this.list.isEmpty()) return null;
        return this.list.removeFirst();
    }
    
    public void returnToPool(T o){
        if (this.list.size()>=this.max) return;
        this.list.addLast(o);
    }

}
