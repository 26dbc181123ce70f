/*
 * Stand-in for OneStore IAP SDK v16 (com.skplanet.dodo): how a command is processed.
 */
package com.skplanet.dodo;

public enum ProcessType {
    BACKGROUND_ONLY
}
