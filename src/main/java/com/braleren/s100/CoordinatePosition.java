package com.braleren.s100;

/** An interface modeling a point on earth exposed in different formats. */
public interface CoordinatePosition {
    /** Get position in the [[LLA]] format. */
    LLA asLLA();

    /** Get position in the [[ECEF]] format. */
    ECEF asECEF();

    /** Get position in the [[ENU]] format. */
    ENU asENU();
}
