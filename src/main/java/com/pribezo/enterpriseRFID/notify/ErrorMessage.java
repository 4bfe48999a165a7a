package com.pribezo.enterpriseRFID.notify;

/**
 * A Message that reports a failure (socket error, undecodable notification) instead of
 * reader data; its reason holds the error text.
 */
public class ErrorMessage extends Message {
}
