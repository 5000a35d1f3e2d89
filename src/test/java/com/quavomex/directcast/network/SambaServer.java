/*
 * Runs a real smbd process for the SMB tests, with all of its state kept in a temporary run folder
 * made by the constructor. start() without arguments fills share/Movies with a 5000-byte
 * zero-filled clip.mp4 and a one-cue clip.srt, then serves that folder. start(File) writes an
 * smb.conf that points every state and cache directory into the run folder, launches smbd in the
 * foreground and polls port 4450 until it accepts connections. stop() destroys that process, so it
 * needs a start that returned.
 */
package com.quavomex.directcast.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's Samba for the SMB tests and the start: smbd on 127.0.0.1:4450 (SMB1, as jcifs speaks
 * it), with a guest share "media" holding Movies/clip.mp4 (5000 bytes) and its clip.srt, or a
 * folder given.
 */
public class SambaServer
{
    private final File run;
    private Process smbd;

    public SambaServer() throws IOException
    {
        // Every directory in the generated smb.conf lies under this folder, so smbd writes nothing
        // to the system's own Samba locations.
        run = Files.createTempDirectory("samba").toFile();
        // the guest account reads the share
        run.setReadable(true, false);
        // Execute permission for others lets the guest account traverse into the folder; read
        // permission alone lists names but cannot reach the files below.
        run.setExecutable(true, false);
    }

    public void start() throws Exception
    {
        File movies = new File(run, "share/Movies");
        movies.mkdirs();
        write(new File(movies, "clip.mp4"), new byte[5000]);
        write(new File(movies, "clip.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
        start(new File(run, "share"));
    }

    /** Starts smbd with this folder as the share "media". */
    public void start(File share) throws Exception
    {
        StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\ninterfaces = lo\nbind interfaces only = yes\n"
                + "smb ports = 4450\nserver min protocol = NT1\nmap to guest = Bad User\ndisable netbios = yes\nload printers = no\n"
                + "disable spoolss = yes\n");
        // The first word of each setting names its subfolder: "private dir" becomes run/private
        // and "pid directory" becomes run/pid.
        for (String setting : new String[] { "private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir" })
        {
            File dir = new File(run, setting.split(" ")[0]);
            dir.mkdirs();
            conf.append(setting).append(" = ").append(dir).append('\n');
        }
        conf.append("passdb backend = tdbsam:").append(new File(run, "passdb.tdb")).append('\n');
        conf.append("[media]\npath = ").append(share).append("\nread only = yes\nguest ok = yes\n");
        File smbConf = new File(run, "smb.conf");
        write(smbConf, conf.toString().getBytes("UTF-8"));
        // Uses the absolute path if it exists, otherwise leaves lookup to PATH. With --foreground
        // the started process is smbd itself, so destroy() ends it, and its output lands in
        // smbd.log.
        smbd = new ProcessBuilder(new File("/usr/sbin/smbd").exists() ? "/usr/sbin/smbd" : "smbd", "--foreground", "-s", smbConf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(run, "smbd.log")).start();
        // Tries up to 100 times at 100 ms intervals, about 10 seconds, until a TCP connect to 4450
        // succeeds.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new Socket("127.0.0.1", 4450).close();
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        // The smbd log goes into the exception message, so the reason for a failed start shows in
        // the test output.
        throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(run, "smbd.log").toPath())));
    }

    public void stop()
    {
        smbd.destroy();
    }

    private static void write(File file, byte[] data) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
