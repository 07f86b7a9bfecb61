/*
 * Holds the outcome of one ApiRequest.send call: the request itself, the HTTP status code and a
 * failure flag. When the failure flag is set, the status code stays at send's default of 400.
 */
package com.syleza.sdk.a;

public class ApiResponse {

    ApiRequest request;
    int statusCode;
    boolean failed;

    ApiResponse(ApiRequest request, int statusCode, boolean failed) {
        this.request = request;
        this.statusCode = statusCode;
        this.failed = failed;
    }

    static public ApiResponse create(ApiRequest request, int statusCode, boolean failed) {
        return new ApiResponse(request, statusCode, failed);
    }

    public ApiRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isError() {
        return failed;
    }

}
