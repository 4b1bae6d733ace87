package com.androidnetworking.common;

/**
 * Stand-in for the networking library's request priority (not served here). Requests run in the
 * order they are built whatever their priority.
 */
public enum Priority {
    HIGH
}
