package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c;
import com.nordedex.geneious.plugins.filedatabase.filesetup.A;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.t;
import com.nordedex.geneious.plugins.filedatabase.filesetup.z;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pfam.localpfam.LocalPfamDatabase;

import java.io.File;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

/**
 * Setup task for a local Pfam database; it downloads the data once and reports progress as a
 * percentage held in the range 0 to 100.
 */
public class PfamFileSetupTask extends FileSetupTask
{
    PfamFileSetupTask(c selectedDb, z options)
    {
        super(selectedDb,options) ;

        //here we verify whether a local pfam download exists.  If it does not we should set up geneious so that it
        //realizes this fact
        File futureDir = new File(selectedDb.c());
        // Without a folder on disk the completed flag would let a_6 report success straight away,
        // so it is cleared here.
        if(!futureDir.exists())//if we still haven't created a local pfam folder this resets the completed flag
        {
            ((LocalPfamDatabase)selectedDb).setCompleted(false);//the database MUST be marked as not downloaded if there is no
            //folder associated with it.
        }
    }

    protected void a_3()
    {
        // After a cancel, a paused task starts again with a clean flag and zero progress, so its
        // status text no longer says cancelled.
        if(b() && cancelled)
        {
            cancelled=false;
            progress=0;            
        }
        super.a_3();
    }

    private A setupSession = new A();
    private boolean cancelled=false;

    public synchronized String a_4()
    {
        // One decimal place, so a progress of 42.25 is shown as "42.2%  verified." or "42.3%
        // verified.".
        String returnMe = String.format("%3.1f",progress) + "%  verified.";
        if (cancelled) return "Verification cancelled by Geneious, perhaps due to low memory";
        else if (b())  return downloading ?
                "Verification cannot be paused. " + returnMe + com.nordedex.geneious.plugins.filedatabase.a.a(setupSession.a(),progress)
                : "Paused. 0% verified." ;

        else           return  returnMe + com.nordedex.geneious.plugins.filedatabase.a.a(setupSession.a(),progress)  ;
    }

    private double progress = 0;
    public double a_5()
    {
        // Progress is held as a percentage, so 42.5 is returned as 0.425.
        return progress/100;
    }
    private boolean downloading = false;

    protected FileSetupTask.Status a_6()
    {
        setupSession.c();

        if(((LocalPfamDatabase)a()).isComplete()) return FileSetupTask.Status.FINISHED_SUCCESSFULLY;
        // Waits in one-second steps while paused or after a cancel, and leaves early if the task
        // is aborted.
        while(b()|| cancelled)//if it has been paused
        {
            ThreadUtilities.sleep(1000);
            if(a()) break;//if the user has cancelled the download
        }

        //here we either have cancelled or resumed
        if(a()) return FileSetupTask.Status.ABORTED;//we exit if the user cancels

        ProgressListener listener = new ProgressListener()
        {
            private double lastReported = -1;
            protected void _setProgress(double v)
            {
                progress = v*100;
                // A report is only forwarded after the fraction rises by more than 0.001, so at
                // most about a thousand updates arrive over a whole download.
                if (v > lastReported+.001)
                {
                    PfamFileSetupTask.this.a_3();
                    lastReported = v;
                }

            }

            protected void _setIndeterminateProgress()
            {
            }

            protected void _setMessage(String string)
            {
            }
            public boolean isCanceled()
            {
                return PfamFileSetupTask.this.a();
            }
        };//pass on our progress

        setupSession.a();
        downloading = true;

        boolean downloaded=false;
        try {
            downloaded = ((LocalPfamDatabase)this.a()).download(listener);
        } catch (DocumentOperationException.Canceled canceled) {
            // Marks the task as cancelled so the partial files are kept below and the status text
            // says so.
            cancelled = true;
            a_3();
        }

        FileSetupTask.Status returnMe;

        if(downloaded)
        {
            ((LocalPfamDatabase)a()).setCompleted(true);//mark the database as downloaded before returning
            returnMe = FileSetupTask.Status.FINISHED_SUCCESSFULLY;

        }
        else
        {
            if(listener.isCanceled())
            {
                returnMe = FileSetupTask.Status.ABORTED;
            }
            else//the download failed, so it is marked unfinished and any partial download is removed
            {
                String path = a().c();
                // Clears the finished flag stored under the database path so the data is not
                // treated as complete next time.
                Preferences.userNodeForPackage(t.class).putBoolean("DOWNLOAD_FINISHED_" + path, false);

                // Partial files are only deleted on a real failure, not after a cancel.
                if (!cancelled)
                    FileUtilities.deleteFileOrDirectory(new File(path), true);
                returnMe = Status.FAILED;
            }
        }
        // The session is ended and downloading is reset on every path that gets past the pause
        // loop.
        setupSession.b();
        downloading=false;
        return returnMe;
    }


}
