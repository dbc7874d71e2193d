/*
 * Configures and starts the embedded Spark web server. It reads the port from ports.properties,
 * writes it out as JSON for the browser interface, serves static files from a development build
 * when one is present, and registers the real-time API websocket and the skill upload and download
 * routes. Any startup exception is logged with a hint and ends the process with status 1.
 * currentPort records the port chosen by the last init.
 */
package brilato.controller;

import brilato.modules.realtimeapi.RealTimeAPIModule;
import brilato.modules.skill.SkillUtils;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;
import brilato.util.PropertiesFile;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.Logger;

import spark.Spark;

public class WebServer {
    private static Logger logger = CommonUtils.getLogger(WebServer.class);
    private static int defaultWebServerPort = 80;
    /**
     * Holds the default until init runs; the messages in initExceptionHandler read it.
     */
    private static int currentPort = defaultWebServerPort;

    public static void init() {
        currentPort = setupWebServerPort();
        logger.info("Web interface available on http://localhost:{}/", currentPort);

        Spark.port(currentPort);

        // Whether the built bundle exists decides between the development folder and the installed
        // library's webserver folder.
        File devServer = new File("furhat-studio/distr/js/bundle.min.js");
        if (devServer.exists()) {
            logger.debug("Running webserver from dev repository.");
            // If we're running in development mode
            Spark.staticFiles.externalLocation("furhat-studio/distr");
        } else {
            Spark.staticFiles.externalLocation(FurhatUtil.LIBRARY + "/webserver");
        }

        // Browser cache expiry for static files, in seconds as Spark's API takes it.
        Spark.staticFiles.expireTime(600);

        // Spark calls this if the server fails to start; every branch ends the process.
        Spark.initExceptionHandler(exception -> {
            if (exception instanceof BindException) {
            logger.error("Unable to host web interface. Port {} is already in use. Please release that port or go and change the port in static/ports.properties, then restart.", currentPort);
            } else if (exception instanceof SocketException) {
                // Only Linux or macOS combined with a port below 1024 gets the superuser hint;
                // other socket errors are logged plainly.
                if ((SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) && currentPort < 1024) {
                    logger.error("Spark error: (port: {}) Unixy systems often require superuser permissions to open ports below 1024. Consider changing the port in ports.properties.", currentPort, exception);
                } else {
                    logger.error("Spark error", exception);
                }
            }
            else {
                logger.error("Spark error", exception);
            }
            System.exit(1);
        });

        Spark.webSocket("/api", RealTimeAPIModule.RealTimeWebSocket.class);
        Spark.path("/skill", () -> {
            Spark.post("/deploy", SkillUtils::receiveSkill);
            Spark.get("/download", SkillUtils::serveSkill);
        });
        // Returns the requesting client's IP address as the response body.
        Spark.get("/caller-ip", (req, res) -> req.ip());
        Spark.init();
    }

    public static int getCurrentPort() {
        return currentPort;
    }

    /**
     * Adds webServerPort=80 when the key is absent, saves the file and mirrors it to ports.json.
     * If that JSON write fails, the default 80 is returned even when the file names another port.
     */
    private static int setupWebServerPort(){
        PropertiesFile portInfo = new PropertiesFile("ports.properties");
        portInfo.putDefault("webServerPort", defaultWebServerPort);
        Integer webServerPort = portInfo.getInteger("webServerPort");
        // Save properties
        portInfo.save();
        // Save port info as json for the web interface
        File portInfoForJavaScript = new File(FurhatUtil.LIBRARY + "/webserver/ports.json");
        try{
            portInfo.toJSON(portInfoForJavaScript);
        } catch (IOException e){
            logger.error("Error saving port information, using default port {} ", defaultWebServerPort, e);
            return defaultWebServerPort;
        }
        return webServerPort;
    }
}
