/*
 * Tracks completion of a group of tasks as a list of flags: each task gets an index from the
 * constructor count or from add, is marked with setCompletedAt, and allCompleted reports whether
 * every flag is true.
 */
package com.valtelix.veelio.utils;

import java.util.ArrayList;

public class MyPromise {
    private ArrayList<Boolean> promises = new ArrayList<Boolean>();
    private Boolean errorInPromise = false;

    public MyPromise() {

    }
    public MyPromise(int counter) {
        for (int i = 0; i < counter; i++) {
            this.promises.add(false);
        }
    }
    public int add() {
        if (this.promises == null){
            this.promises = new ArrayList<Boolean>();
        }
        this.promises.add(false);
        // Returns the new slot's index; after new MyPromise(2), the first add returns 2.
        return this.promises.size()-1;
    }

    public Boolean getErrorInPromise() {
        return errorInPromise;
    }

    public void setErrorInPromise(Boolean errorInPromise) {
        this.errorInPromise = errorInPromise;
    }

    public void setCompletedAt(int position){
        this.promises.set(position,true);
    }
    /**
     * An empty list yields true.
     */
    public Boolean allCompleted() {
        Boolean result = true;
        for (Boolean complete: this.promises) {
            if (!complete) {
                result = false;
                break;
            }
        }
        return result;
    }
}
