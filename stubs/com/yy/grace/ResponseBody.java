/*
 * Stand-in for the maker's network library (com.yy.grace), which no registry serves: the body type
 * a request is built for. Nothing here reads a body.
 */
package com.yy.grace;

public class ResponseBody {
}
