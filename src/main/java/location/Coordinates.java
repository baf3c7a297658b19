/*
 * Holds the last recorded longitude and latitude in one shared instance.
 */
package location;

public final class Coordinates {

    public Double longitude;
    public Double latitude;

    public static final class CoordinatesHolder{
        public static final Coordinates instance = new Coordinates();
    }
}
