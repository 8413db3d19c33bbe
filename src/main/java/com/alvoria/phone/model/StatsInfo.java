package com.alvoria.phone.model;

/**
 * One entry of a StatsList. Nothing reads its values yet.
 */
public class StatsInfo {
}
