/*
 * Dialog button listener that closes the dialog it is attached to and keeps a reference to a
 * JobsTaken.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.content.DialogInterface;

class JobsTakenDismissListener  implements android.content.DialogInterface.OnClickListener{

    final JobsTaken jobsTaken;

    JobsTakenDismissListener(JobsTaken jobsTaken) {
        this.jobsTaken =  jobsTaken;
    }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
