package com.mm.exception;

/**
 * 回傳狀態不是OK時的Exception
 */
public class StatusNotOkException extends Exception {
}
