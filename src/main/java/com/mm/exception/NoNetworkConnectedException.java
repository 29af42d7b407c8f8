package com.mm.exception;

/**
 * 網路無法連上的Exception
 */
public class NoNetworkConnectedException extends Exception {}
