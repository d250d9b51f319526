/*
 * Processes SMS batch files: handleFiles lists the input folder, authenticates once, then for each
 * regular file either rejects it for exceeding the line limit or hands it to handleFile, and
 * afterwards moves it to the archive folder. handleFile runs handleFileMain, which sends one SMS
 * per "number;message" line through api and appends per-line results to output files, and it
 * reruns the file once if every attempt failed on the network. Each outcome appends a line to
 * log_traitement.txt, and processed files or authentication failures also trigger a summary mail
 * through util. Folders, limits and credentials all come from the config loaded in the
 * constructor.
 */
package telvafen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;

public class Traitement {

    /**
     * Shared by every method for folder paths, credentials and limits; it is read on each use, not
     * cached.
     */
    public ConfigLoader config;
    public API api;
    public Util util;

    /**
     * Fails with the loader's IOException if the configuration file cannot be read, before api and
     * util are built.
     */
    public Traitement(String configFileLocation) throws IOException {
        config = new ConfigLoader(configFileLocation);
        api = new API();
        util = new Util();
    }

    /**
     * Order matters: authenticate once for the whole run, process each file, then move it, so a
     * file only leaves the input folder after its processing returned without exception.
     */
    public void handleFiles() throws IOException, KeyManagementException, NoSuchAlgorithmException, InterruptedException {
        util.writeMessage(2, "Début du traitement des fichiers");

        // récupérer les fichiers d'un repertoire
        String repertoireInput = config.getPropertyValue("repertoire_input");
        String repertoireArchive = config.getPropertyValue("repertoire_archive");

        util.writeMessage(4, "Début de la récupération des fichiers à traiter");
        // Processing follows the order of this array.
        File[] listOfFiles = util.getListOfFilesFromFolder(repertoireInput);
        util.writeMessage(4, "Fin de la récupération des fichiers à traiter");

        // An empty folder still writes an "aucun_fichier" line to the log and sends no mail.
        if (listOfFiles.length > 0) {
            util.writeMessage(4, "Début du traitement des fichiers trouvés");
            util.writeMessage(6, "Connexion à l'api pour récupération d'un token");
            // One token serves every file of the run; it is not renewed between files.
            String token = api.authenticate(config.getPropertyValue("username"), config.getPropertyValue("password"), config.getPropertyValue("url_publique_authentique"));

            // The token value itself is never logged, only whether one was obtained.
            util.writeMessage(6, "Token récupéré et a pour valeur " + (token != null ? "[masqué]" : null));

            // Without a token no file is processed or moved, so all of them stay in the input
            // folder for the next run.
            if (token != null) {

                for (int i = 0; i < listOfFiles.length; i++) {
                    // Subdirectories of the input folder are skipped.
                    if (listOfFiles[i].isFile()) {

                        util.writeMessage(8, "Début du traitement du fichier " + listOfFiles[i].getPath());

                        // Second-precision timestamp taken per file; it becomes the dateJour that
                        // names this file's output, error and log entries.
                        String current_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                        // The limit check that follows parses nbre_max_lignes for every file; if
                        // the key is absent, Integer.parseInt(null) throws NumberFormatException.
                        // Example: with a limit of 500, a 501-line file is rejected and a 500-line
                        // file is processed.
                        long countOfLines = util.countLines(listOfFiles[i].getAbsolutePath());

                        // on compte le nombre de lignes du fichier si ce nombre est supérieur à la limite autorisée on passe les traitements
                        if (countOfLines > Integer.parseInt(config.getPropertyValue("nbre_max_lignes"))) {
                            // Rejected files are logged as "name|date|rejet|" and archived without
                            // any SMS or mail.
                            Path p = Paths.get(listOfFiles[i].getAbsolutePath());
                            String filePath = p.getFileName().toString();
                            writeBilanFile(filePath + "|" + current_date + "|rejet|");
                            String destination = Paths.get(repertoireArchive, filePath).toString();
                            //on déplace le fichier pour ne plus l'utilise
                            Files.move(listOfFiles[i].toPath(), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
                            util.writeMessage(8, "Fin du traitement du fichier " + listOfFiles[i].getPath() + ": Le fichier est trop volumineux pour être traité il a été déplacé dans les archives");
                        } // sinon on procede au traitement du fichier
                        else {

                            // If this throws, the move below is skipped and the exception ends the
                            // whole run.
                            handleFile(listOfFiles[i].getAbsolutePath(), current_date, token);

                            // on déplace le fichier pour ne plus l'utilise
                            Path p = Paths.get(listOfFiles[i].getAbsolutePath());
                            String filePath = p.getFileName().toString();
                            String destination = Paths.get(repertoireArchive, filePath).toString();
                            // REPLACE_EXISTING overwrites an archived file of the same name from
                            // an earlier run.
                            Files.move(listOfFiles[i].toPath(), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);

                            util.writeMessage(8, "Fin du traitement du fichier " + listOfFiles[i].getPath());
                        }

                    }
                }

                util.writeMessage(2, "Fin des traitements");
            } else {
                util.writeMessage(4, "Fin de traitement des fichiers trouvés: Echec d'authentication");
                //envoyer alerte par mail si le token n'a pas été récupéré
                String current_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                // Authentication failures log "date|echec_authentification|" with no file name,
                // since no file was touched.
                writeBilanFile(current_date + "|" + "echec_authentification|");
                // The regex matches a literal comma, so "a@x,b@y" gives two recipients; spaces
                // after commas are kept.
                String[] tos = config.getPropertyValue("destinataire_email").split("\\,");
                String[] ccs = new String[0];
                String[] files = new String[0];
                String bodyRaw = "Bonjour Madame, Monsieur,<br/>";
                bodyRaw += "<p>Une erreur est survenue lors de l'authentification à l'api d'envoie de SMS bien vouloir vérifier le statut de votre compte</p>";
                // Empty cc and attachment arrays are passed because no file was processed.
                util.sendMail("BILAN ENVOIE MASSIF DES SMS DU " + today, config.getPropertyValue("smtp_host"), config.getPropertyValue("sender_address"), tos, ccs, files, bodyRaw);
                // on s'arrête la puisque que le token ne peut pas être généré
                util.writeMessage(2, "Fin des traitements");
            }

        } else {
            String current_date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Log format here is "date|aucun_fichier|".
            writeBilanFile(current_date + "|" + "aucun_fichier|");
            util.writeMessage(2, "Fin des traitements");
        }

    }

    /**
     * Appends "msisdn;sms" to the named file in the echec folder, creating it if absent, so the
     * file can be resubmitted as input; FileWriter uses the platform default charset.
     */
    public void writeInErrorFile(String reason, String fileName, String msisdn, String sms) throws IOException {

        String repertoireEchec = config.getPropertyValue("repertoire_echec");
        Path filePath = Paths.get(repertoireEchec, fileName);
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        bw.write(msisdn + ";" + sms);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /**
     * Every summary line of every run accumulates in the same log_traitement.txt, one entry per
     * call.
     */
    public void writeBilanFile(String bilan) throws IOException {
        String repertoireLog = config.getPropertyValue("repertoire_log");
        Path filePath = Paths.get(repertoireLog, "log_traitement.txt");
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        bw.write(bilan);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    public void writeInTraitementFile(String fileName, String msisdn, String statut, String raison) throws IOException {

        String repertoireTraitement = config.getPropertyValue("repertoire_traitement");
        // Appends "msisdn;statut;raison" per processed line to a file in the traitement folder,
        // named by the caller.
        Path filePath = Paths.get(repertoireTraitement, fileName);
        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath.toString(), true));
        bw.write(msisdn + ";" + statut + ";" + raison);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /**
     * Reads fileName with the given encoding and sends each line in turn, returning counters under
     * fixed string keys that handleFile reads back by name, so the keys must match exactly.
     */
    public Map<String, Integer> handleFileMain(String fileEncoding, String fileName, String dateJour, String token) throws ClientProtocolException, IOException, InterruptedException {
        int nbSuccess = 0;
        int nbLignes = 0;
        // Once creditKO or bundleInactive is set it stays set, and every later line of the file
        // goes straight to the matching error file without calling the API.
        boolean creditKO = false;
        boolean bundleInactive = false;
        int nbEchecEnvoieCreditKO = 0;
        int nbEchecEnvoieBundleInactive = 0;
        int nbEchecEnvoieServeurKO = 0;

        Path p = Paths.get(fileName);
        String filePath = p.getFileName().toString();

        // debut de la mesure du temps : début du traitement
        String dateDebutTraitement = new SimpleDateFormat("HH:mm:ss").format(new Date());

        // read file
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), fileEncoding));
        String line = null;
        // Counts lines since the last pause; after the 10th and 20th line of a 25-line file the
        // loop sleeps, giving two 2-second pauses.
        int vLotTraitement = 0;
        while ((line = reader.readLine()) != null) {
            // The limit of 2 keeps further semicolons in the message: "+1 (555) 01;Hi;there" gives
            // number "+1 (555) 01" and message "Hi;there".
            String[] lineDetails = line.trim().split(";", 2);
            // ligne vide ou sans message : rien à envoyer
            if (lineDetails.length < 2) {
                continue;
            }
            String msisdn = lineDetails[0].toString();

            util.writeMessage(10, "Début de l'envoie du SMS au " + msisdn);
            // Only digits are kept, so the number above becomes "155501".
            msisdn = msisdn.replaceAll("[^0-9]", "");
            String sms = lineDetails[1].toString();

            String statut = "NON TRANSMI";
            String raison = "";
            if (!creditKO && !bundleInactive) {

                // Both message lists are comma-separated config values, re-read and re-split for
                // every line.
                int resultatEnvoieSMS = api.sendSMS(sms, msisdn, config.getPropertyValue("url_publique_send_sms"), token, config.getPropertyValue("bundle_expired_message").trim().split("\\,"), config.getPropertyValue("no_more_credit_message").trim().split("\\,"), fileEncoding);
                // Codes as handled here: 1 sent, 0 network error, 2 no credit, 3 inactive bundle;
                // any other value leaves statut "NON TRANSMI" with an empty raison and no counter
                // incremented.
                if (resultatEnvoieSMS == 1) {
                    statut = "TRANSMI";
                    nbSuccess++;
                } else {
                    // Network failures do not stop the loop, so later lines are still attempted.
                    if (resultatEnvoieSMS == 0) {
                        //RAISON: erreur réseau
                        raison = "ERREUR RESEAU";
                        writeInErrorFile(raison, "reseau_ko_" + dateJour + "." + filePath, msisdn, sms);
                        nbEchecEnvoieServeurKO++;
                    }
                    if (resultatEnvoieSMS == 2) {
                        //on interrompe les envoies sms
                        //RAISON: Crédit epuisé
                        raison = "CREDIT INSUFFISANT";
                        writeInErrorFile(raison, "credit_ko_" + dateJour + "." + filePath, msisdn, sms);
                        nbEchecEnvoieCreditKO++;
                        // Stops API calls for the rest of the file; this line and all later ones
                        // are written to the same credit_ko file.
                        creditKO = true;
                    }
                    if (resultatEnvoieSMS == 3) {
                        //on interrompe les envoie sms
                        //RAISON:Problème de Bundle
                        raison = "BUNDLE INACTIF";
                        writeInErrorFile(raison, "bundle_ko_" + dateJour + "." + filePath, msisdn, sms);
                        nbEchecEnvoieBundleInactive++;
                        bundleInactive = true;
                    }
                }

            } else if (creditKO) {
                //RAISON: Crédit epuisé
                raison = "CREDIT INSUFFISANT";
                // Lines reached after a credit failure are counted and saved but never sent.
                writeInErrorFile(raison, "credit_ko_" + dateJour + "." + filePath, msisdn, sms);
                nbEchecEnvoieCreditKO++;
            } else if (bundleInactive) {
                //RAISON:Problème de Bundle
                raison = "BUNDLE INACTIF";
                writeInErrorFile(raison, "bundle_ko_" + dateJour + "." + filePath, msisdn, sms);
                nbEchecEnvoieBundleInactive++;
            } else {
                //RAISON: erreur réseau
                raison = "ERREUR RESEAU";
                nbEchecEnvoieServeurKO++;
            }
            // Counts every line with a message, whether it was sent or not.
            nbLignes++;
            String fileExtension = util.getFileExtension(new File(filePath));
            // Output name is the file name, encoding, dateJour and util's extension joined by
            // dots; handleFile rebuilds the same name to delete it before a retry.
            writeInTraitementFile(filePath + "." + fileEncoding + "." + dateJour + "." + fileExtension, msisdn, statut, raison);

            util.writeMessage(10, "Fin de l'envoie du sms au " + msisdn + " Résultat :" + statut);

            vLotTraitement++;

            // pause de 2 secondes tous les 10 envois
            if (vLotTraitement == 10) {
                vLotTraitement = 0;
                // Blocks the thread; an interrupt propagates as InterruptedException out of both
                // handleFile and handleFiles.
                TimeUnit.SECONDS.sleep(2);
            }

        }

        reader.close();

        // Raw map holding Integer counters and Boolean flags, unpacked by key in handleFile.
        Map result = new HashMap<>();
        result.put("nbSuccess", nbSuccess);
        result.put("nbLignes", nbLignes);
        result.put("creditKO", creditKO);
        result.put("bundleInactive", bundleInactive);
        result.put("nbEchecEnvoieCreditKO", nbEchecEnvoieCreditKO);
        result.put("nbEchecEnvoieBundleInactive", nbEchecEnvoieBundleInactive);
        result.put("nbEchecEnvoieServeurKO", nbEchecEnvoieServeurKO);

        return result;
    }

    /**
     * Runs one file end to end: send, optional retry, log line, then summary mail with the input
     * file attached.
     */
    public void handleFile(String fileName, String dateJour, String token) throws IOException, KeyManagementException, NoSuchAlgorithmException, InterruptedException {

        // Taken before the first pass, so the logged duration includes a retry.
        String dateDebutTraitement = new SimpleDateFormat("HH:mm:ss").format(new Date());
        // Files are always read as UTF-8 here.
        Map resultatExecution = handleFileMain("UTF-8", fileName, dateJour, token);

        // Traiter les fichiers en erreur réseau Internet
        if (Integer.valueOf(resultatExecution.get("nbSuccess").toString()) == 0 && Integer.valueOf(resultatExecution.get("nbEchecEnvoieServeurKO").toString()) > 0) {
            // le nouvel essai réécrit les fichiers du premier
            String nomFichier = Paths.get(fileName).getFileName().toString();
            // Deletes outputs of the first pass for this file and dateJour, since handleFileMain
            // appends and a rerun would otherwise duplicate every line.
            for (String echec : new String[]{"reseau_ko_", "credit_ko_", "bundle_ko_"}) {
                Files.deleteIfExists(Paths.get(config.getPropertyValue("repertoire_echec"), echec + dateJour + "." + nomFichier));
            }
            // Must match the name built in handleFileMain for UTF-8.
            Files.deleteIfExists(Paths.get(config.getPropertyValue("repertoire_traitement"), nomFichier + ".UTF-8." + dateJour + "." + util.getFileExtension(new File(nomFichier))));

            // Only one retry; its counters replace the first pass's, even if it fails again.
            resultatExecution = handleFileMain("UTF-8", fileName, dateJour, token);
        }

        // Counters go through toString and parseInt, while the two flags are cast directly to
        // Boolean.
        int nbSuccess = Integer.parseInt(resultatExecution.get("nbSuccess").toString());
        int nbLignes = Integer.parseInt(resultatExecution.get("nbLignes").toString());
        boolean creditKO = (Boolean) resultatExecution.get("creditKO");
        boolean bundleInactive = (Boolean) resultatExecution.get("bundleInactive");
        int nbEchecEnvoieCreditKO = Integer.parseInt(resultatExecution.get("nbEchecEnvoieCreditKO").toString());
        int nbEchecEnvoieBundleInactive = Integer.parseInt(resultatExecution.get("nbEchecEnvoieBundleInactive").toString());
        int nbEchecEnvoieServeurKO = Integer.parseInt(resultatExecution.get("nbEchecEnvoieServeurKO").toString());

        Path p = Paths.get(fileName);
        String filePath = p.getFileName().toString();

        String dateFinTraitement = new SimpleDateFormat("HH:mm:ss").format(new Date());
        // Success line format is "name;date;conforme;lines;successes;start;end",
        // semicolon-separated unlike the pipe-separated rejection and failure lines.
        writeBilanFile(filePath + ";" + dateJour + ";" + "conforme;" + nbLignes + ";" + nbSuccess + ";" + dateDebutTraitement + ";" + dateFinTraitement);

        // envoyer le mail bilan
        String[] tos = config.getPropertyValue("destinataire_email").split("\\,");
        String[] ccs = new String[0];
        // Attaches the input file itself, which is still in the input folder because handleFiles
        // moves it only after this method returns.
        String[] files = new String[]{fileName};

        util.writeMessage(10, "Début de la construction du corps du mail à envoyer");
        // The line limit is passed only for the body's rejection wording.
        String body = constructMailBody(nbSuccess, filePath, nbLignes, dateJour, dateDebutTraitement, dateFinTraitement, nbEchecEnvoieServeurKO, nbEchecEnvoieCreditKO, nbEchecEnvoieBundleInactive, Integer.parseInt(config.getPropertyValue("nbre_max_lignes")));
        util.writeMessage(10, "Fin de la construction du corps du mail");

        util.writeMessage(10, "Début de l'envoie du mail bilan");
        util.sendMail("BILAN ENVOIE MASSIF DES SMS DU " + dateJour, config.getPropertyValue("smtp_host"), config.getPropertyValue("sender_address"), tos, ccs, files, body);
        util.writeMessage(10, "Fin de l'envoie du mail bilan");
    }

    /**
     * Builds the HTML mail body by string concatenation; date is the dateJour used in error file
     * names, and nbLignes is every processed line, sent or not.
     */
    public String constructMailBody(int nbSuccess, String fichier, int nbLignes, String date, String debutTraitement, String finTraitement, int nbServeurKO, int nbCreditKO, int nbBundleKO, int nbreMaxLignes) {
        String body = "Bonjour Madame, Monsieur,<br/>";
        if (nbSuccess >= 0) {
            body += "<h3>Ci-dessous, le bilan de l'envoi en masse d'SMS effectué</h3>";
            body += "Fichier traité\t\t: " + fichier + "<br/>";
            body += "Nombre de sms envoyés\t: " + nbLignes + "<br/>";
            body += "Nombre de succès\t\t: " + nbSuccess + "<br/>";

            body += "Debut traitement\t\t: " + debutTraitement + "<br/>";
            body += "Fin traitement\t\t\t: " + finTraitement + "<br/>";

            // Each failure paragraph appears only if its counter is nonzero and names the error
            // file as prefix, date and file joined as in handleFileMain.
            if (nbServeurKO != 0) {
                body += "<p>Nombre d'echecs pour problèmes réseau: " + nbServeurKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : &lt;reseau_ko_" + date + "." + fichier + "&gt; <br/></p>";
            }
            if (nbCreditKO != 0) {
                body += "<p>Nombre d'echecs pour credit: " + nbCreditKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : &lt;credit_ko_" + date + "." + fichier + "&gt; <br/></p>";
            }
            if (nbBundleKO != 0) {
                body += "<p>Nombre d'echecs pour problèmes de validité du Bundle: " + nbBundleKO + "<br/>";
                body += "\tNB: Veuillez soumettre à nouveau le fichier renfermant les numéros concernés <br/> ";
                body += " qui se trouve dans le répertoire des échecs nommés comme ceci : &lt;bundle_ko_" + date + "." + fichier + "&gt; <br/></p>";
            }

            body += "Veuillez consulter en pièce jointe :  le fichier d'envoie détaillé";
        } else if (nbSuccess == -1) {
            body += "<p>Le fichier : < " + fichier + " > que vous avez soumi n'a pu être exécuté par le processus d'envoi en masse des SMS car n'a pas une extention correcte.";
            body += "<br/>\tNB: les extensions conformes sont <.txt> et <.csv>. <br/>";
            body += " Veuillez le recharger en modifiant son extension, il se trouve dans le répertoire des echecs renommé comme ceci : <" + date + "." + fichier + "> </p>";
        } else if (nbSuccess == -2) {
            body += "<p>Le fichier: < " + fichier + " > que vous avez soumi n'a pu être exécuté par le processus d'envoi en masse des SMS car il a un nombre de lignes supérieure au nombre maximal autorisé qui est de : " + nbreMaxLignes + " lignes.";
            body += "<br/>NB: Veuillez le décomposer en de petits fichiers de taille inférieure ou égale à la taille maximale autorisée. Il se trouve dans le répertoire des echecs renommé comme ceci : <" + date + "." + fichier + "> .</p>";
        }

        body += "<p><em>Orange vous remercie de votre confiance.</em>";

        return body;
    }

    /**
     * Authenticates and sends one fixed test message to a fixed number, returning the API's result
     * code as interpreted in handleFileMain; run does not call it.
     */
    public int testAuthenticate() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        String token = api.authenticate(config.getPropertyValue("username"), config.getPropertyValue("password"), config.getPropertyValue("url_publique_authentique"));

        // Network, credit and bundle detection uses the same config lists as real sends.
        int resultatSMS = api.sendSMS("Test du message", "600000000", config.getPropertyValue("url_publique_send_sms"), token, config.getPropertyValue("bundle_expired_message").trim().split("\\,"), config.getPropertyValue("no_more_credit_message").trim().split("\\,"), "UTF-8");
        return resultatSMS;
    }

    /**
     * Single public entry point called by main; it only delegates to handleFiles.
     */
    public void run() throws IOException, KeyManagementException, NoSuchAlgorithmException, InterruptedException {

        handleFiles();

    }

}
