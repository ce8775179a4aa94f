/*
 * Appends timestamped lines to a per-user log file under LOCALAPPDATA, or under the user home when
 * that variable is unset, and masks credential-like text first. info and error both go through the
 * synchronized write, so lines from threads in this JVM don't interleave. Any I/O failure is
 * swallowed, so logging never throws to its caller.
 */
package com.zenrelor.signagent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

final class AgentLog {
    private AgentLog(){}
    private static Path logFile(){
        String local = System.getenv("LOCALAPPDATA");
        if(local==null||local.isBlank()) local=System.getProperty("user.home",".");
        return Path.of(local,"Zenrelor","SignAgent","logs","agent.log");
    }
    static void info(String message){write("INFO",message,null);}
    static void error(String message,Throwable t){write("ERROR",message,t);}
    private static synchronized void write(String level,String message,Throwable t){
        try{
            Path file=logFile(); Files.createDirectories(file.getParent());
            StringBuilder line=new StringBuilder();
            line.append(OffsetDateTime.now()).append(' ').append(level).append(' ').append(safe(message));
            // When there is a throwable, its stack trace follows the message on new lines.
            if(t!=null){StringWriter sw=new StringWriter();t.printStackTrace(new PrintWriter(sw));line.append(System.lineSeparator()).append(sw);}            line.append(System.lineSeparator());
            Files.writeString(file,line.toString(),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND);
        }catch(Exception ignore){}
    }
    /**
     * Case-insensitive; for example, "token=abc123&x=1" becomes "token=[OCULTO]&x=1", because the
     * masked value stops at a space or '&'.
     */
    private static String safe(String s){return s==null?"":s.replaceAll("(?i)(token|authorization|bearer)=?[^ &]+","$1=[OCULTO]");}
}
