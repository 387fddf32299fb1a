/*
 * Stand-in for the junk engine's item node (com.garbage), outside code that no registry serves:
 * written for this project. See README.md.
 */
package com.garbage.pojo;

/** One entry of a junk section with its check mark; new entries start checked. */
public class ItemNode<T> {
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checked) {
        this.checkStatus = checked;
    }
}
