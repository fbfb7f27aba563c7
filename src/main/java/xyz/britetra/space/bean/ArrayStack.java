package xyz.britetra.space.bean;

import java.util.Stack;

/**
 * A stack of folder ids (or callbacks) that iterates from the bottom up, so a path of folders
 * reads from the root.
 */
public class ArrayStack<E> extends Stack<E> {
}
