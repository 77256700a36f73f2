/*
 * Holds one simulator outcome: a photo link, three text descriptions, aperture, shutter and ISO as
 * int indexes, and whether the challenge was met. The second constructor sets only a local image
 * resource id, leaving the strings null, the indexes 0 and challengeSuccess false.
 */
package ca.fenrovex.coach.model;

public class SimulatorResult {
    public String photoUrl;
    public String exposureDesc;
    public String depthDesc;
    public String motionDesc;
    public int apertureIndex;
    public int shutterIndex;
    public int isoIndex;
    public int localImageResourceId;
    public boolean challengeSuccess;

    // class for holding A, S, ISO settings along with a photo

    public SimulatorResult(String photoUrl, String exposureDesc, String depthDesc, String motionDesc, int apertureIndex, int shutterIndex, int isoIndex, boolean challengeSuccess) {
        this.photoUrl = photoUrl;
        this.exposureDesc = exposureDesc;
        this.depthDesc = depthDesc;
        this.motionDesc = motionDesc;
        this.apertureIndex = apertureIndex;
        this.shutterIndex = shutterIndex;
        this.isoIndex = isoIndex;
        this.challengeSuccess = challengeSuccess;
    }

    public SimulatorResult(int imageResourceId) {
        this.localImageResourceId = imageResourceId;
    }
}
