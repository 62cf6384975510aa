/*
 * Records one answering address and its response time; only the domain has a getter.
 */
package com.application.yongbao.object;

public class UrlInfo {
    private String mDomain;
    private String mResponseTime;

    public UrlInfo(String domain, String responseTime) {
        this.mDomain = domain;
        this.mResponseTime = responseTime;
    }

    public String getDomain() {
        return mDomain;
    }
}
