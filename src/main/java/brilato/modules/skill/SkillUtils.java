package brilato.modules.skill;

import com.eclipsesource.json.JsonObject;

import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.MultiPartInputStreamParser;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * Helper functions for receiving and serving skills.
 */
public class SkillUtils {

    private static Logger logger = CommonUtils.getLogger(SkillUtils.class);

    private static SkillModule skillModule = SkillModule.getInstance();

    /**
     * Send an error HTTP response with the given status code and error message
     */
    private static void sendError(int status, String message) throws HaltException{
        JsonObject json = new JsonObject();
        json.add("status", "error");
        json.add("error", message);
        Spark.halt(status, json.toString());
    }

    /**
     * Receive an uploaded skill file, and install it to the skills directory.
     * If a skill with the same name already exists, the uploaded skill will only
     * be installed if the overwrite argument is set to true.
     */
    public static String receiveSkill(Request req, Response res) {

        logger.debug("Got new receiveSkill request");

        // Jetty parses multipart bodies only when this attribute is set. Parts are stored under
        // the tmp root, which is where part.write and skillZipFile both point.
        req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(FurhatUtil.getRootDir(Paths.get("tmp")).getAbsolutePath()));

        // Read skillzip part from HTTP request
        Part part;
        boolean overwrite = false;
        try {
            part = req.raw().getPart("skillzip");
            // The overwrite part is optional and defaults to false. Boolean.parseBoolean treats
            // anything other than "true" (case-insensitive) as false.
            var overwritePart = ((MultiPartInputStreamParser.MultiPart) req.raw().getPart("overwrite"));
            if (overwritePart != null) {
                overwrite = Boolean.parseBoolean(new String(overwritePart.getBytes()));
            }
        } catch (IOException | ServletException e) {
            // Spark.halt throws HaltException, so the return after sendError is never reached.
            sendError(500, e.getMessage());
            return null;
        }
        if (part == null) {
            sendError(400, "Could not read skillzip part of HTTP request");
            return "";
        }
        logger.debug("Read the skillzip part");

        // A random file name keeps concurrent uploads from overwriting each other in tmp.
        String fileName = UUID.randomUUID() + ".zip";

        try {
            part.write(fileName);
        } catch (IOException e) {
            sendError(500, e.getMessage());
        }

        logger.debug("Cached zip file");

        File skillZipFile = FurhatUtil.getRootDir(Paths.get("tmp", fileName));

        // Opening the upload as a ZipFile rejects non-zip uploads with an IOException, answered
        // with 500, before anything is registered.
        try (ZipFile zf = new ZipFile(skillZipFile)) {
            logger.debug("Read zip file");
            // false means a skill with the same name already exists and overwrite was not set, so
            // the client is told "overwrite".
            if (skillModule.registerSkill(skillZipFile, overwrite)) {
                return "{\"status\":\"success\"}";
            } else {
                return "{\"status\":\"overwrite\"}";
            }

        } catch (IOException | SkillModule.SkillLoadingException e) {
            e.printStackTrace();
            sendError(500, e.getMessage());
        } finally {
            // The cached upload is deleted in every case, after registration has finished or
            // failed.
            try {
                part.delete();
            } catch (IOException e) {
                logger.error("Could not delete skill zip file: {}", skillZipFile.getAbsolutePath(), e);
            }
        }

        return "{\"status\":\"success\"}";
    }

    /**
     * Serve a skill as a zip archive
     */
    public static Response serveSkill(Request req, Response res) {
        String skillId = req.queryParams("id");

        File zipFile = skillModule.getSkillZip(skillId);

        // halt throws, so the code below never sees a null zipFile.
        if (zipFile == null) {
            sendError(404, "Specified skill was not found");
        }

        try {
            String skillName = skillModule.getSkillName(skillId);

            System.out.println(String.format("attachment; filename=\"%s.skill\"", URLEncoder.encode(skillName, "UTF-8")));

            // URLEncoder uses form encoding, so "My Skill" is sent as "My+Skill.skill".
            res.raw().setHeader("Content-Disposition",
                    String.format("attachment; filename=\"%s.skill\"", URLEncoder.encode(skillName, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            sendError(500, e.getMessage());
        }

        res.type("application/zip");

        try (FileInputStream inputStream = new FileInputStream(zipFile)) {
            IOUtils.copy(inputStream, res.raw().getOutputStream());
            // Committed here, so that Spark does not append the returned res to a short file.
            res.raw().flushBuffer();
        } catch (IOException e) {
            sendError(500, e.getMessage());
        }

        return res;
    }

    // The .skill file named after the given directory, inside that directory.
    public static File fetchSkillFile(File skillDir){
        return new File(skillDir,skillDir.getName()+".skill");
    }

    public static void unpackZipToDir(ZipFile skillZip, File skillDir) throws IOException{
        for (ZipEntry entry : Collections.list(skillZip.entries())) {

            // Directory entries are skipped; the directories a file needs are created from its
            // path instead.
            if (entry.isDirectory()) {
                continue;
            }

            File entryFile = new File(skillDir, entry.getName());
            // Reject entries that would be written outside the target directory
            if (!entryFile.getCanonicalPath().startsWith(skillDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            entryFile.getParentFile().mkdirs();

            try (FileOutputStream outputStream = new FileOutputStream(entryFile)) {
                try (InputStream inputStream = skillZip.getInputStream(entry)) {
                    IOUtils.copy(inputStream, outputStream);
                }
            }
        }
    }

    // Get a normalized name from the skill name given
    public static String getNormalizedName(String skillName){
        // NFKD splits accented letters into a base letter plus a combining mark, and the filter
        // then drops the mark: "Café Bot" becomes "CafeBot".
        return Normalizer.normalize(skillName, Normalizer.Form.NFKD)
                .replaceAll("[^a-zA-Z0-9\\-_]", "");
    }

}
