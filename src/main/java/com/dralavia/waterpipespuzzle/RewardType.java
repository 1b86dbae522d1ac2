/*
 * Kinds of reward a grant can carry: coins or moves.
 */
package com.dralavia.waterpipespuzzle;

public enum RewardType
{
    COINS,
    MOVES
}
