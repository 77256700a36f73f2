/*
 * Callback through which a fragment hands an arbitrary message object to its host.
 */
package ca.fenrovex.coach.util;

import android.support.v4.app.Fragment;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Fragment fragment, Object message);
}
