package com.braleren.s100;

/**
 * Position as east, north and up offsets from a reference point, the third format that
 * CoordinatePosition names. Nothing converts to it yet.
 */
public class ENU
{
}
