package com.alvoria.phone.model;

/**
 * One prize of a lottery campaign. The app lists the prizes but reads none of their values yet.
 */
public class LotteryAwardInfo {
}
