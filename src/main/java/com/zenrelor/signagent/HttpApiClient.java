/*
 * Handles every server exchange for one launch: fetchSession reads the session, download saves the
 * PDF to a file, upload posts the signed PDF with certificate metadata, and reportError posts a
 * failure message. Each request is built through base, which adds the bearer token, an agent
 * header and a form-urlencoded Accept header. Responses are decoded with FormCodec, and a non-2xx
 * status becomes an IOException that carries the server's message field when there is one. All
 * calls share one HttpClient with a 20-second connect timeout that follows redirects normally.
 */
package com.zenrelor.signagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class HttpApiClient {
    private final HttpClient client; private final AgentLaunch launch;
    HttpApiClient(AgentLaunch launch){this.launch=launch;client=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();}

    /**
     * The session id is appended unescaped, which works because AgentLaunch.parse accepts only hex
     * ids.
     */
    SessionData fetchSession()throws IOException,InterruptedException{
        HttpRequest req=base(URI.create(launch.serverBase+"/firma_local/session.php?session="+launch.sessionId)).GET().build();
        HttpResponse<String> r=client.send(req,HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        requireSuccess(r.statusCode(),r.body()); return SessionData.fromResponse(r.body());
    }
    Path download(SessionData data,Path target)throws IOException,InterruptedException{
        // The URL is taken from the session response as given, not built from serverBase.
        HttpRequest req=base(URI.create(data.downloadUrl)).GET().build();
        HttpResponse<Path> r=client.send(req,HttpResponse.BodyHandlers.ofFile(target));
        // On a non-2xx status the body has already been written to target, so it is read back into
        // the message. The size check rejects an empty file or one larger than the session's
        // maxBytes.
        if(r.statusCode()<200||r.statusCode()>=300){String msg="El servidor rechazó la descarga del documento (HTTP "+r.statusCode()+").";try{msg+=" "+Files.readString(target,StandardCharsets.UTF_8);}catch(Exception ignore){}throw new IOException(msg);}        long size=Files.size(target); if(size<=0||size>data.maxBytes) throw new IOException("El documento recibido tiene un tamaño no permitido."); return target;
    }
    Map<String,String> upload(SessionData data,Path signedPdf,CertificateChoice cert,int signatures)throws IOException,InterruptedException{
        // The boundary ends with the 32 hex digits of a random UUID, which makes a collision with
        // the PDF bytes very unlikely.
        String boundary="----ZenrelorSign"+UUID.randomUUID().toString().replace("-",""); String signedHash=Hashing.sha256(signedPdf);
        // LinkedHashMap keeps insertion order, so the fields are sent in exactly this order, ahead
        // of the file part.
        Map<String,String> meta=new LinkedHashMap<>(); meta.put("session",launch.sessionId); meta.put("signed_sha256",signedHash); meta.put("certificate_subject",cert.subject()); meta.put("certificate_issuer",cert.issuer()); meta.put("certificate_serial",cert.serialHex()); meta.put("certificate_not_before",cert.notBeforeIso()); meta.put("certificate_not_after",cert.notAfterIso()); meta.put("certificate_alias",cert.alias()); meta.put("signature_count",String.valueOf(signatures));
        // The whole signed PDF is read into memory to build the request body.
        byte[] body=multipart(boundary,meta,"signed_pdf",signedPdf.getFileName().toString(),"application/pdf",Files.readAllBytes(signedPdf));
        HttpRequest req=base(URI.create(data.uploadUrl)).header("Content-Type","multipart/form-data; boundary="+boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        // Even a 2xx response fails unless its decoded ok field is exactly "1".
        HttpResponse<String> r=client.send(req,HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); requireSuccess(r.statusCode(),r.body()); Map<String,String> out=FormCodec.decode(r.body()); if(!"1".equals(out.get("ok"))) throw new IOException(out.getOrDefault("message","El sistema no aceptó el PDF firmado.")); return out;
    }
    /**
     * Best-effort: any failure while building or sending the report is ignored, so an error path
     * can't raise a second error. A null message is replaced with a default text.
     */
    void reportError(String message){try{String url=launch.serverBase+"/firma_local/error.php";Map<String,String> p=new LinkedHashMap<>();p.put("session",launch.sessionId);p.put("message",message==null?"Error no especificado":message);HttpRequest req=base(URI.create(url)).header("Content-Type","application/x-www-form-urlencoded; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(FormCodec.encode(p),StandardCharsets.UTF_8)).build();client.send(req,HttpResponse.BodyHandlers.discarding());}catch(Exception ignore){}}
    /**
     * Each request gets a 3-minute overall timeout on top of the client's connect timeout.
     */
    private HttpRequest.Builder base(URI uri){return HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(3)).header("Authorization","Bearer "+launch.token).header("X-QS-Sign-Agent","Zenrelor-Sign-Agent/"+Main.VERSION).header("Accept","application/x-www-form-urlencoded");}
    /**
     * For example, status 403 with body "message=Expired" throws "Expired [HTTP 403]"; without a
     * message field, a default text is used.
     */
    private static void requireSuccess(int status,String body)throws IOException{if(status>=200&&status<300)return;Map<String,String> p=FormCodec.decode(body==null?"":body);String msg=p.getOrDefault("message","La solicitud fue rechazada por el servidor.");throw new IOException(msg+" [HTTP "+status+"]");}
    private static byte[] multipart(String boundary,Map<String,String> fields,String fileField,String filename,String contentType,byte[] content)throws IOException{
        ByteArrayOutputStream o=new ByteArrayOutputStream(); byte[] crlf="\r\n".getBytes(StandardCharsets.UTF_8);
        // Each field part is a boundary line, a Content-Disposition header, a blank line, the
        // value and CRLF; null values are sent empty.
        for(Map.Entry<String,String> e:fields.entrySet()){o.write(("--"+boundary+"\r\n").getBytes(StandardCharsets.UTF_8));o.write(("Content-Disposition: form-data; name=\""+escape(e.getKey())+"\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));o.write((e.getValue()==null?"":e.getValue()).getBytes(StandardCharsets.UTF_8));o.write(crlf);}
        // The file part adds a filename and a Content-Type header, and the body ends with the
        // closing boundary followed by "--".
        o.write(("--"+boundary+"\r\n").getBytes(StandardCharsets.UTF_8));o.write(("Content-Disposition: form-data; name=\""+escape(fileField)+"\"; filename=\""+escape(filename)+"\"\r\n").getBytes(StandardCharsets.UTF_8));o.write(("Content-Type: "+contentType+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));o.write(content);o.write(crlf);        o.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));return o.toByteArray();
    }
    /**
     * Replaces backslashes and quotes with '_' and drops CR and LF, so a name can't close the
     * quoted header value or start a new header line; for example, a"b.pdf becomes a_b.pdf.
     */
    private static String escape(String s){return s.replace("\\","_").replace("\"","_").replace("\r","").replace("\n","");}
}
