/*
 * Lists the children of an SMB URL with jcifs and keeps those that CastFragmentBase.matchesFilter
 * accepts for the lowercased constraint. Matches are split into directories and other entries,
 * each group is sorted by display name ignoring case, and the directories are returned first.
 */
package com.quavomex.directcast.network.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.quavomex.directcast.common.CastFragmentBase;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SmbShareLister {

    public static List<SmbMediaFile> listShares(String url, String constraint) throws SmbException, MalformedURLException {
        // A null URL gives null rather than an empty list.
        if (url == null) return null;

        SmbFile smbFile = new SmbFile(url);
        // Errors from jcifs, such as SmbException, propagate to the caller.
        SmbFile[] files = smbFile.listFiles();
        List<SmbMediaFile> dirItems = new LinkedList<>();
        List<SmbMediaFile> mediaItems = new LinkedList<>();
        // A null constraint becomes the empty string before matching.
        String lowerCase = constraint == null ? "" : constraint.toLowerCase();
        for (SmbFile jcifsFile : files) {
            SmbMediaFile mediaFile = new SmbMediaFile(jcifsFile);
            if (CastFragmentBase.matchesFilter(mediaFile, lowerCase)) {
                if (jcifsFile.isDirectory()) {
                    dirItems.add(mediaFile);
                } else {
                    mediaItems.add(mediaFile);
                }
            }
        }

        // Compares display names without regard to case, so "b", "A", "c" sort as "A", "b", "c".
        Comparator<SmbMediaFile> comparator = new Comparator<SmbMediaFile>() {
            public int compare(SmbMediaFile arg0, SmbMediaFile arg1) {
                return arg0.getDisplayName().compareToIgnoreCase(
                        arg1.getDisplayName());
            }
        };

        Collections.sort(mediaItems, comparator);
        Collections.sort(dirItems, comparator);

        // Directories first, then the other entries
        dirItems.addAll(mediaItems);

        return dirItems;
    }
}
