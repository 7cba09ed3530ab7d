/*
 * Holds a 4x4 head-view matrix as 16 floats, starting as the identity. transpose swaps rows and
 * columns in place; for example, element 1 takes the old element 4 and element 12 takes the old
 * element 3.
 */
package com.iqiyi.player.nativemediaplayer.sensor;

import java.util.Arrays;

public class SensorData {

    public float []headView;

    public SensorData()
    {
        headView = new float[16];

        Arrays.fill(headView, 0.0f);

        headView[0] = headView[5] = headView[10] = headView[15] = 1.0f;
    }

    public void transpose()
    {
        float[] headViewT = new float[16];

        headViewT[0] = headView[0];
        headViewT[1] = headView[4];
        headViewT[2] = headView[8];
        headViewT[3] = headView[12];
        headViewT[4] = headView[1];
        headViewT[5] = headView[5];
        headViewT[6] = headView[9];
        headViewT[7] = headView[13];
        headViewT[8] = headView[2];
        headViewT[9] = headView[6];
        headViewT[10] = headView[10];
        headViewT[11] = headView[14];
        headViewT[12] = headView[3];
        headViewT[13] = headView[7];
        headViewT[14] = headView[11];
        headViewT[15] = headView[15];
        // A temporary array is used because writing in place would overwrite entries not yet read.
        System.arraycopy(headViewT, 0, headView, 0, headViewT.length);
    }
}
