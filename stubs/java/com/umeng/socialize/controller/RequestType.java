/*
 * Stand-in for the UMeng social service's request type: only the type the app names.
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
