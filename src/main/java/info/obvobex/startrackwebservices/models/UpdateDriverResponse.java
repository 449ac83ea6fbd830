/*
 * Carries the outcome of a driver update call: the raw JSON reply text, a success flag and an
 * image id, where the two strings stay null until set and the flag starts false.
 */
package info.obvobex.startrackwebservices.models;

public class UpdateDriverResponse {
    private String jsonResponse = null;
    private Boolean result = false;
    private String imageID = null;

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }


    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }
}
