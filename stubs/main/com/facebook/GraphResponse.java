// Stand-in for the Facebook SDK's GraphResponse; its callers read nothing from it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
