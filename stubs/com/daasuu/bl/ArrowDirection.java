// Stand-in for the BubbleLayout view library (com.daasuu:BubbleLayout), which no registry serves.
package com.daasuu.bl;

/** The side of a BubbleLayout that its arrow stands on. */
public enum ArrowDirection {
    LEFT, TOP, RIGHT, BOTTOM
}
