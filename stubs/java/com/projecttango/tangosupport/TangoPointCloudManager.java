package com.projecttango.tangosupport;

import com.google.atap.tangoservice.TangoPointCloudData;

/**
 * Stand-in for the Tango support library's point cloud manager (no registry serves it): keeps the
 * latest point cloud.
 */
public class TangoPointCloudManager {

    private TangoPointCloudData latestPointCloud;

    public void updatePointCloud(TangoPointCloudData pointCloud) {
        latestPointCloud = pointCloud;
    }
}
