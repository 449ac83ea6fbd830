/*
 * Holds a named server as a host string plus a logo image URL, and can be parcelled and sorted by
 * name. Both value constructors strip the scheme and a trailing slash through normalize. The
 * two-argument form derives the logo URL from the host, and getImageURL derives it lazily when it
 * is still null.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Server implements Comparable<Server>, Parcelable {

    public String name;
    public String url;
    public String urlImage;

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    public Server(String name, String url, String urlImage) {
        this.name = name;
        this.url = normalize(url);
        this.urlImage = urlImage;
    }

    public Server(String name, String url) {
        this.name = name;
        this.url = normalize(url);
        this.urlImage = "https://" + this.url + "/images/logo.gif";
    }

    private String normalize(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    protected Server(Parcel in) {
        name = in.readString();
        url = in.readString();
        urlImage = in.readString();
    }

    public Server() {
    }

    /**
     * Fills and caches the logo URL for instances whose image is null, such as those built with
     * the no-argument constructor.
     */
    public String getImageURL() {
        if (urlImage == null && url != null) {
            urlImage = "https://" + url + "/images/logo.gif";
        }
        return urlImage;
    }

    @Override
    public String toString() {
        String str = "";
        if (name != null) {
            str += name + ",";
        }
        if (url != null) {
            str += url;
        }
        if (urlImage != null) {
            str += "," + urlImage;
        }
        return str;
    }

    // transform to pretty string
    public String prettyStr() {
        return name + " (" + url + ")";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Server && this.name.equals(((Server) o).name) && this.url.equals(((Server) o).url) && this.urlImage.equals(((Server) o).urlImage));
    }

    /**
     * Orders by name alone, so two servers with the same name but different urls compare as 0.
     */
    @Override
    public int compareTo(Server another) {
        return name.compareTo(another.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write in the same order the Parcel constructor reads: name, url, urlImage.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(urlImage);
    }

    /**
     * Requires a non-empty name and url; urlImage is not checked.
     */
    public boolean isValid() {
        return name != null && !name.isEmpty() && url != null && !url.isEmpty();
    }
}
