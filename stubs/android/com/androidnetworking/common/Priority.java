// Stand-in for Fast Android Networking's request priority (see AndroidNetworking); requests run in call order.
package com.androidnetworking.common;

public enum Priority {
    IMMEDIATE
}
