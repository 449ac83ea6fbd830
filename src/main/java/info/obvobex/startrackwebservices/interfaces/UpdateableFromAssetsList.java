/*
 * Contract for receiving an ArrayList of AssetModel objects to refresh from.
 */
package info.obvobex.startrackwebservices.interfaces;

import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.ArrayList;

public interface UpdateableFromAssetsList {

    void updateAssetsList(ArrayList<AssetModel> assetsList);
}
