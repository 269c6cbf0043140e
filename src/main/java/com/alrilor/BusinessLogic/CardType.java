/*
 * Card interfaces ReadPbocInfo reads: magnetic stripe, contact chip, contactless.
 */
package com.alrilor.BusinessLogic;

public enum CardType {
    MAG_CARD,
    IC_CARD,
    RF_CARD
}
