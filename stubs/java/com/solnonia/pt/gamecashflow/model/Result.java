/*
 * Stand-in for the Myphone SDK's payment result (see TWMGameCash): NOTIFY_TRANS_NO, which the
 * game checks, and the plain completion that the stand-in itself gives.
 */
package com.solnonia.pt.gamecashflow.model;

public enum Result {
    SUCCESS,
    NOTIFY_TRANS_NO,
}
