package com.beltelin.ssound.entity;

/**
 * The result that ResultProxyListener.onEnd hands to its caller.
 */
public class ResultBodyClone {
}
