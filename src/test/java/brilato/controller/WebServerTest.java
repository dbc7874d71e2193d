/*
 * Drives a controller started once by RunningController, through its websocket API and through
 * HTTP routes called with a Jetty HttpClient. The deploy tests post skill files built by makeSkill
 * as multipart uploads to /skill/deploy, then find the installed skill's id through a
 * RequestSkillList on the API. Installed copies land in a fixed system folder, which is cleared of
 * these skill names after all tests, so each run starts without them. Skills are built in one
 * static temporary folder shared by all tests.
 */
package brilato.controller;

import brilato.controller.RunningController.ApiClient;
import brilato.event.actions.ActionSkillAdd;
import brilato.event.actions.ActionSkillDeploy;
import brilato.event.monitors.MonitorSkillAdd;
import brilato.event.monitors.MonitorSkillDeploy;
import brilato.event.requests.RequestSkillList;
import brilato.event.requests.RequestWebServerPort;
import brilato.event.responses.ResponseSkillList;
import brilato.event.responses.ResponseWebServerPort;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RealTime API websocket and the HTTP routes of a running controller.
 */
class WebServerTest {

    /**
     * Absolute folder in which the tests expect deployed skills, each in a folder named after it.
     */
    private static final File INSTALLED = new File("/etc/opt/furhat/skills");

    private static final HttpClient http = new HttpClient();

    /**
     * Static, so all tests of the class share one temporary folder and their skill folders sit
     * side by side.
     */
    @TempDir
    static File skills;

    @BeforeAll
    static void startController() throws Exception {
        // Only the first test class in this JVM starts a controller; later calls return at once.
        RunningController.start();
        http.start();
    }

    @AfterAll
    static void removeInstalledSkills() throws Exception {
        // The four skill names these tests install through the deploy route, directly or by
        // deploying to this same controller.
        for (String name : new String[] {"deployed", "downloaded", "foldered", "parcel"}) {
            FileUtils.deleteDirectory(new File(INSTALLED, name));
        }
    }

    private static ContentResponse post(Path skillzip, String overwrite) throws Exception {
        MultiPartContentProvider multipart = new MultiPartContentProvider();
        // A null path leaves out the file part, to test a request without an upload; a null flag
        // leaves out the overwrite field.
        if (skillzip != null) {
            multipart.addFilePart("skillzip", skillzip.getFileName().toString(), new PathContentProvider(skillzip), null);
        }
        if (overwrite != null) {
            multipart.addFieldPart("overwrite", new StringContentProvider(overwrite), null);
        }
        // The provider must be closed before sending, which marks that no more parts follow.
        multipart.close();
        return http.newRequest("localhost", RunningController.port).path("/skill/deploy").method(HttpMethod.POST).content(multipart).send();
    }

    private static ContentResponse get(String path) throws Exception {
        return http.GET("http://localhost:" + RunningController.port + path);
    }

    /**
     * Asks for the skill list and returns the id of the first skill with that name; throws
     * NoSuchElementException when none is listed, which is how tests check that a skill got
     * installed.
     */
    private static String idOf(ApiClient api, String name) throws Exception {
        api.send(new RequestSkillList());
        return api.await(ResponseSkillList.class).skills.stream()
                .filter(skill -> skill.name.equals(name)).findFirst().orElseThrow().id;
    }

    @Test
    void realTimeApiAnswersPingErrorsAndOnlySubscribedEvents() throws Exception {
        try (ApiClient api = new ApiClient("REQUESTS")) {
            // A plain-text ping is answered with a plain pong, not with JSON.
            api.send("ping");
            assertEquals("pong", api.next(5000));
            // Truncated JSON is answered with an error object and the session stays open for the
            // next checks.
            api.send("{\"event_name\": ");
            assertEquals("{\"error\": \"Invalid message: cannot be resolved to event\"}", api.next(5000));

            // A subscription by class name rather than by group lets only ResponseSkillList
            // through: the port response sent just before is not delivered, so the next message
            // must be the skill list.
            api.send("{\"event_name\":\"brilato.event.actions.ActionRealTimeAPISubscribe\",\"name\":\"" + ResponseSkillList.class.getName() + "\"}");
            api.send(new RequestWebServerPort());
            api.send(new RequestSkillList());
            assertTrue(api.next(5000).contains(ResponseSkillList.class.getName()));

            // Once the RESPONSES group is added, await passes over other messages until the port
            // response arrives.
            api.send("{\"event_name\":\"brilato.event.actions.ActionRealTimeAPISubscribe\",\"group\":\"RESPONSES\"}");
            api.send(new RequestWebServerPort());
            assertEquals(RunningController.port, api.await(ResponseWebServerPort.class, 5000).port);
        }
    }

    @Test
    void deployInstallsOverwritesAndRefusesWhatIsNoSkill() throws Exception {
        Path skill = RunningController.makeSkill(skills, "deployed").toPath().resolve("deployed.skill");
        // The first upload installs the skill; sending the same upload again is answered with
        // overwrite status until the overwrite field is true.
        assertEquals("{\"status\":\"success\"}", post(skill, null).getContentAsString());
        assertEquals("{\"status\":\"overwrite\"}", post(skill, null).getContentAsString());
        assertEquals("{\"status\":\"success\"}", post(skill, "true").getContentAsString());
        assertTrue(new File(INSTALLED, "deployed/deployed.skill").exists());

        // A request without a file part is a bad request (400); a .skill that is not a zip archive
        // fails with 500.
        assertEquals(400, post(null, "true").getStatus());
        Path notZip = Files.writeString(skills.toPath().resolve("notzip.skill"), "name=nothing");
        assertEquals(500, post(notZip, null).getStatus());
    }

    @Test
    void deployFindsTheSkillInAFolderOfTheZipOrAnswersWhyNot() throws Exception {
        File skillDir = RunningController.makeSkill(skills, "foldered");
        // A skill.properties is placed next to the .skill file, and both are zipped under a folder
        // named after the skill, so the route has to look inside that folder.
        Files.writeString(skillDir.toPath().resolve("skill.properties"), "name=foldered");
        Path zip = skills.toPath().resolve("foldered.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (String file : new String[] {"foldered.skill", "skill.properties"}) {
                out.putNextEntry(new ZipEntry("foldered/" + file));
                out.write(Files.readAllBytes(skillDir.toPath().resolve(file)));
            }
        }

        assertEquals("{\"status\":\"success\"}", post(zip, null).getContentAsString());
        try (ApiClient api = new ApiClient("RESPONSES")) {
            // Throws when the skill is not listed, so this checks that the zipped skill was
            // installed.
            idOf(api, "foldered");
        }

        // A folder whose skill file is not named after it: the error comes back as JSON.
        Path misnamed = skills.toPath().resolve("misnamed.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(misnamed.toFile()))) {
            out.putNextEntry(new ZipEntry("misnamed/skill.properties"));
            out.write("name=misnamed".getBytes());
        }
        ContentResponse refused = post(misnamed, null);
        assertEquals(500, refused.getStatus());
        assertTrue(refused.getContentAsString().startsWith("{\"status\":\"error\""), refused.getContentAsString());
    }

    @Test
    void downloadServesTheSkillFileAsAttachmentOrNotFound() throws Exception {
        Path skill = RunningController.makeSkill(skills, "downloaded").toPath().resolve("downloaded.skill");
        post(skill, null);
        try (ApiClient api = new ApiClient("RESPONSES")) {
            // The download is looked up by skill id and must send back the uploaded file's name
            // and exact bytes.
            ContentResponse download = get("/skill/download?id=" + idOf(api, "downloaded"));
            assertEquals("attachment; filename=\"downloaded.skill\"", download.getHeaders().get("Content-Disposition"));
            assertArrayEquals(Files.readAllBytes(skill), download.getContent());
        }
        assertEquals(404, get("/skill/download?id=unknown").getStatus());
    }

    @Test
    void callerIpIsTheCallersAddress() throws Exception {
        // The client connects to localhost, so the server sees the IPv4 loopback address when
        // localhost resolves to it.
        assertEquals("127.0.0.1", get("/caller-ip").getContentAsString());
    }

    @Test
    void deployToAnotherRobotPostsTheSkillAndReportsTheError() throws Exception {
        // The built jar is moved into a courier folder and renamed after it, while its
        // skill.properties still says parcel. The added skill is therefore listed as courier, and
        // its copy deployed back is listed as parcel.
        File parcel = RunningController.makeSkill(skills, "parcel");
        File courier = new File(skills, "courier");
        courier.mkdirs();
        Files.move(parcel.toPath().resolve("parcel.skill"), courier.toPath().resolve("courier.skill"));
        try (ApiClient api = new ApiClient("MONITORS", "RESPONSES")) {
            ActionSkillAdd add = new ActionSkillAdd();
            // The skill is added from its folder on disk, not uploaded.
            add.location = courier.getAbsolutePath();
            api.send(add);
            api.await(MonitorSkillAdd.class);
            ActionSkillDeploy deploy = new ActionSkillDeploy();
            deploy.id = idOf(api, "courier");
            // The target robot is this same controller, so the deploy posts the file to its own
            // web server.
            deploy.address = "localhost";
            deploy.port = RunningController.port;
            api.send(deploy);
            // A null error means the upload went through; the copy is then listed under the name
            // in its properties.
            assertNull(api.await(MonitorSkillDeploy.class).error);
            idOf(api, "parcel");

            // A port just freed by the OS has nothing listening, so this deploy must fail with a
            // refused connection in its error text.
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                deploy.port = closed.getLocalPort();
            }
            api.send(deploy);
            assertTrue(api.await(MonitorSkillDeploy.class).error.contains("Connection refused"));
        }
    }
}
