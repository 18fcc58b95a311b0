/*
 * Hosts the workflow screens in one container. Each view creation puts a fresh list fragment
 * there, the list fragment may later swap in a detail fragment, and isShowingList tells which one
 * is present.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import eu.lanmetix.dta.R;

public class WorkflowRootMobileFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_workflow_root, container, false);

        // Replaces whatever occupies workflow_container without a back-stack entry, so Back does
        // not return to the earlier content.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.workflow_container, new WorkflowListMobileFragment());
        fragmentTransaction.commit();

        return view;
    }

    /**
     * Returns true while detached, when there is no fragment manager; otherwise it returns true
     * only when the list fragment occupies the container.
     */
    public boolean isShowingList() {
        if (getFragmentManager() != null) {
            return getFragmentManager().findFragmentById(R.id.workflow_container)
                    instanceof WorkflowListMobileFragment;
        } else {
            return true;
        }
    }
}
