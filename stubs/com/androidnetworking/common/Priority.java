/*
 * Stand-in for the networking library's request priority (not served here). Requests run in the
 * order they are built whatever their priority.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
