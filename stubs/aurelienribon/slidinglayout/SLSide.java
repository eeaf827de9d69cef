// Stand-in for the sliding-layout library's SLSide (no registry serves it): the side a card slides from.
package aurelienribon.slidinglayout;

public enum SLSide {
    TOP, BOTTOM, LEFT, RIGHT
}
