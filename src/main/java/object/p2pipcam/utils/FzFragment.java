/*
 * Fragment base giving subclasses empty OnEnter and OnExit hooks to override.
 */
package object.p2pipcam.utils;

import androidx.fragment.app.Fragment;

public class FzFragment extends Fragment {
    public void OnExit() {
    }

    public void OnEnter() {
    }
}
