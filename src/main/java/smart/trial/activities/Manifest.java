/*
 * Exposes the custom Maps receive permission name as a string constant.
 */
package smart.trial.activities;

public final class Manifest {
    public final static class permission {
        public final static String MAPS_RECEIVE = "smart.travel.notes.permission.MAPS_RECEIVE";
    }
}
