/*
 * Holds the VPN client's DNS, routing, sniffing, Mux and per-app proxy settings as one mutable,
 * Serializable value. Equality, hashing and copy come from the data class over all nineteen
 * constructor properties, and toString renders each of them.
 */
package com.rallevik.vpn.model

import java.io.Serializable
import java.util.LinkedHashSet

/**
 * Every property is a var, so changing one after the object is used as a map key or set element
 * alters its hash code; outboundsTag is a LinkedHashSet, which keeps its tags in insertion order.
 */
data class ServerConfig(
    /**是否使用本地DNS*/
    var enableLocalDns: Boolean,
    /**是否转发IPv6*/
    var forwardIpv6: Boolean,
    var domainName: String,
    /**使用系统代理模式，而不是VPN代理模式*/
    var proxyOnly: Boolean,
    /**显示上传下载网速*/
    var showSpeed: Boolean,
    /**开启嗅探，将通过HTTP和TLS的文本解析出真实域名*/
    var enableSniffing: Boolean,
    /**开启Mux多路复用TCP连接，需要服务器同时支持才有效*/
    var enableMux: Boolean,
    /**打开代理共享，将允许本地局域网使用代理*/
    var enableProxyShare: Boolean,
    /**当前可用节点标签*/
    var outboundsTag: LinkedHashSet<String>,
    /**转发到代理标签*/
    var routingAgent: String,
    /**直接访问标签*/
    var routingDirect: String,
    /**拒绝访问标签*/
    var routingBlocked: String,
    /**路由策略 v2ray内置三个选项IPIfNonMatch、IPOnDemand或AsIs */
    var routingStrategy: String,
    /**过滤模式 全局模式、白名单模式、黑名单模式*/
    var routingMode: String,
    /**内置国内DNS*/
    var domesticDNS: String,
    /**内置国外DNS*/
    var remoteDNS: String,
    var enableAppProxy: Boolean,
    var appProxySet: Set<String>,
    var byPassApp: Boolean
) : Serializable {

    override fun toString(): String {
        // String fields are wrapped in single quotes so an empty value prints as '' rather than
        // vanishing between commas.
        return "ServerConfig(enableLocalDns=$enableLocalDns, forwardIpv6=$forwardIpv6, domainName='$domainName', " +
                "proxyOnly=$proxyOnly, showSpeed=$showSpeed, enableSniffing=$enableSniffing, " +
                "enableMux=$enableMux, enableProxyShare=$enableProxyShare, outboundsTag=$outboundsTag, " +
                "routingAgent='$routingAgent', routingDirect='$routingDirect', routingBlocked='$routingBlocked', " +
                "routingStrategy='$routingStrategy', routingMode='$routingMode', domesticDNS='$domesticDNS', " +
                "remoteDNS='$remoteDNS', enableAppProxy=$enableAppProxy, appProxySet=$appProxySet, " +
                "byPassApp=$byPassApp)"
    }
}
