/*
 * Holds an exclusive OS file lock named after the session id, so a second agent process for the
 * same session fails at once. acquire creates the lock file under LOCALAPPDATA or the user home
 * and calls tryLock, which does not wait. close releases the lock, then the channel, ignoring
 * errors, and suits try-with-resources.
 */
package com.zenrelor.signagent;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Per-session file lock so only one agent window handles a given signing session. */
final class AgentSessionLock implements AutoCloseable {
    private final FileChannel channel; private final FileLock lock;
    private AgentSessionLock(FileChannel c,FileLock l){channel=c;lock=l;}
    static AgentSessionLock acquire(String sessionId) throws Exception{
        String local=System.getenv("LOCALAPPDATA"); if(local==null||local.isBlank()) local=System.getProperty("user.home",".");
        // Non-hex characters are stripped from the id so it stays a plain filename; a null id
        // shares the "unknown" lock.
        Path file=Path.of(local,"Zenrelor","SignAgent","locks",(sessionId==null?"unknown":sessionId.replaceAll("[^A-Fa-f0-9]",""))+".lock");
        Files.createDirectories(file.getParent()); FileChannel ch=FileChannel.open(file,StandardOpenOption.CREATE,StandardOpenOption.WRITE); FileLock l=ch.tryLock();
        // tryLock returns null when another process holds the lock, and the channel is closed
        // before throwing so its handle isn't left open.
        if(l==null){ch.close();throw new IllegalStateException("Esta sesión de firma ya está siendo atendida por otra ventana del agente.");}
        return new AgentSessionLock(ch,l);
    }
    @Override public void close(){try{if(lock!=null&&lock.isValid())lock.release();}catch(Exception ignore){}try{if(channel!=null&&channel.isOpen())channel.close();}catch(Exception ignore){}}
}
