/*
 * End-to-end tests that run TelvaFen.main against an SMS API stub and a GreenMail SMTP server. The
 * stub runs as a separate JVM process on a free port. preparer starts the stub, writes a
 * config.properties into the temp folder and writes an optional input file. Each test then runs
 * main and checks the traitement, echec, log and archive folders and the mail received. Stub
 * processes collect in stubs and are destroyed after each test.
 */
package telvafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class TraitementTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    Path dossier;

    List<Process> stubs = new ArrayList<>();

    @BeforeAll
    static void portSmtp() {
        // Util.sendMail builds its session from System properties, so this sends mail to
        // GreenMail's SMTP test port.
        System.setProperty("mail.smtp.port", "3025");
    }

    @AfterEach
    void arreterStubs() {
        // Without this, each stub process would keep listening after its test.
        stubs.forEach(Process::destroy);
    }

    // démarre le stand-in comme le README (crédit, puis "expired" s'il le faut), écrit les réglages et un fichier d'entrée
    String preparer(String password, String credit, String nbreMaxLignes, String... lignes) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed so the stub can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The stub is launched as a Java source file by a path relative to the working directory,
        // with fixed credentials telvafen/motdepasse. The password argument of preparer only goes
        // into the config, so "mauvais" makes authentication fail.
        List<String> commande = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SmsApiStub.java", "" + port, "telvafen", "motdepasse"));
        // A credit such as "5 expired" splits into two stub arguments.
        commande.addAll(List.of(credit.split(" ")));
        Process stub = new ProcessBuilder(commande).start();
        stubs.add(stub);
        // This blocks until the stub prints its first line, which it does after the server has
        // started.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();

        Properties reglages = new Properties();
        // The project's own config.properties is the base, and only folders, password, line limit
        // and URLs are overridden.
        reglages.load(new FileInputStream("config.properties"));
        for (String nom : List.of("input", "archive", "echec", "log", "traitement")) {
            reglages.setProperty("repertoire_" + nom, Files.createDirectories(dossier.resolve(nom)).toString());
        }
        reglages.setProperty("password", password);
        reglages.setProperty("nbre_max_lignes", nbreMaxLignes);
        reglages.setProperty("url_publique_authentique", "http://127.0.0.1:" + port + "/oauth/token");
        reglages.setProperty("url_publique_send_sms", "http://127.0.0.1:" + port + "/sms");
        Path config = dossier.resolve("config.properties");
        reglages.store(new FileOutputStream(config.toFile()), null);
        // Called with no lines, preparer writes no input file, which leaves the input folder
        // empty.
        if (lignes.length > 0) {
            Files.write(dossier.resolve("input").resolve("envoi.txt"), List.of(lignes));
        }
        return config.toString();
    }

    void regler(String config, String nom, String valeur) throws Exception {
        Properties reglages = new Properties();
        reglages.load(new FileInputStream(config));
        reglages.setProperty(nom, valeur);
        reglages.store(new FileOutputStream(config), null);
    }

    List<String> lire(String repertoire, String debut) throws Exception {
        try (var fichiers = Files.list(dossier.resolve(repertoire))) {
            // The first file whose name starts with the prefix is read. A missing file fails the
            // test through orElseThrow.
            Path fichier = fichiers.filter(f -> f.getFileName().toString().startsWith(debut)).findFirst().orElseThrow();
            return Files.readAllLines(fichier);
        }
    }

    String corpsDuMail() throws Exception {
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // The test fails unless exactly one mail was received.
        assertEquals(1, mails.length);
        // Body part 0 is the HTML text that sendMail puts first.
        return ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent().toString();
    }

    @Test
    void envoiEnMasse() throws Exception {
        // une ligne vide et une ligne sans message au milieu ; l'archive sur un autre disque (tmpfs)
        String config = preparer("motdepasse", "10", "100", "690000001;Bonjour", "", "690000003", "690000002;Rappel");
        // /dev/shm is a tmpfs on Linux, so archiving crosses filesystems.
        Path archive = Files.createTempDirectory(Paths.get("/dev/shm"), "archive");
        regler(config, "repertoire_archive", archive.toString());
        TelvaFen.main(new String[]{config});

        // Each transmitted line is written as "number;TRANSMI;".
        assertEquals(List.of("690000001;TRANSMI;", "690000002;TRANSMI;"), lire("traitement", "envoi.txt.UTF-8."));
        assertTrue(Files.exists(archive.resolve("envoi.txt")));
        assertEquals(0, dossier.resolve("input").toFile().list().length);
        Files.delete(archive.resolve("envoi.txt"));
        Files.delete(archive);
        assertTrue(lire("log", "log_traitement").get(0).startsWith("envoi.txt;"));
        assertTrue(lire("log", "log_traitement").get(0).contains(";conforme;2;2;"));
        MimeMultipart contenu = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        // Part 1 is the attachment, which is the processed input file.
        assertEquals("envoi.txt", contenu.getBodyPart(1).getFileName());
        assertTrue(corpsDuMail().contains("Nombre de succès\t\t: 2"));
    }

    @Test
    void debutAvantFinDeTraitement() throws Exception {
        String[] lignes = new String[11];
        // Index i gives "69000000" + i, so i=10 yields "6900000010;Message".
        java.util.Arrays.setAll(lignes, i -> "69000000" + i + ";Message");
        TelvaFen.main(new String[]{preparer("motdepasse", "20", "100", lignes)});

        String[] bilan = lire("log", "log_traitement").get(0).split(";");
        // Fields 5 and 6 are compared as strings, which relies on a format where text order
        // matches time order.
        assertTrue(bilan[5].compareTo(bilan[6]) < 0, bilan[5] + " avant " + bilan[6]);
    }

    @Test
    void fichierTropLongRejete() throws Exception {
        // A limit of 1 with two lines rejects the file. It is archived, logged with | separators,
        // and nothing reaches traitement.
        TelvaFen.main(new String[]{preparer("motdepasse", "10", "1", "690000001;Bonjour", "690000002;Rappel")});

        assertTrue(lire("log", "log_traitement").get(0).startsWith("envoi.txt|"));
        assertTrue(lire("log", "log_traitement").get(0).endsWith("|rejet|"));
        assertTrue(Files.exists(dossier.resolve("archive/envoi.txt")));
        assertEquals(0, dossier.resolve("traitement").toFile().list().length);
    }

    @Test
    void authentificationRefusee() throws Exception {
        // The stub answers 401, so authenticate returns null and the input file stays in place.
        TelvaFen.main(new String[]{preparer("mauvais", "10", "100", "690000001;Bonjour")});

        assertTrue(lire("log", "log_traitement").get(0).endsWith("|echec_authentification|"));
        assertTrue(corpsDuMail().contains("erreur est survenue lors de l'authentification"));
        assertTrue(Files.exists(dossier.resolve("input/envoi.txt")));
    }

    @Test
    void repertoireVide() throws Exception {
        // With no input, one log line is still written, but no mail is sent.
        TelvaFen.main(new String[]{preparer("motdepasse", "10", "100")});

        assertEquals(1, lire("log", "log_traitement").size());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void testAuthenticate() throws Exception {
        assertEquals(1, new Traitement(preparer("motdepasse", "10", "100")).testAuthenticate());
    }

    @Test
    void creditEpuiseEtBundleExpire() throws Exception {
        // With credit 1, only the first send succeeds and the rest get "No more credit". The third
        // line keeps its "; fin" in the credit_ko_ file.
        TelvaFen.main(new String[]{preparer("motdepasse", "1", "100", "690000001;Un", "690000002;Deux", "690000003;Trois; fin")});

        assertEquals("690000001;TRANSMI;", lire("traitement", "envoi.txt").get(0));
        assertEquals(List.of("690000002;Deux", "690000003;Trois; fin"), lire("echec", "credit_ko_"));
        assertTrue(corpsDuMail().contains("Nombre d'echecs pour credit: 2"));

        greenMail.reset();
        // A second preparer starts a new stub that answers every send with "Bundle expired". It
        // writes over the config and input files in the same temp folder.
        TelvaFen.main(new String[]{preparer("motdepasse", "5 expired", "100", "690000001;Un", "690000002;Deux")});

        assertEquals(List.of("690000001;Un", "690000002;Deux"), lire("echec", "bundle_ko_"));
        assertTrue(corpsDuMail().contains("validité du Bundle: 2"));
    }

    @Test
    void erreurReseauRetenteeUneFois() throws Exception {
        String config = preparer("motdepasse", "10", "100", "690000001;Un", "690000002;Deux");
        // Nothing listens on port 1, so each send fails with an I/O error and sendSMS returns 0.
        regler(config, "url_publique_send_sms", "http://127.0.0.1:1/sms");
        TelvaFen.main(new String[]{config});

        // deux essais : le fichier n'a eu que des erreurs réseau, les fichiers ne gardent que le second
        assertEquals(List.of("690000001;Un", "690000002;Deux"), lire("echec", "reseau_ko_"));
        assertEquals(2, lire("traitement", "envoi.txt").size());
        assertTrue(corpsDuMail().contains("problèmes réseau: 2"));
    }

    @Test
    void mailImpossibleFichierArchiveQuandMeme() throws Exception {
        String config = preparer("motdepasse", "10", "100", "690000001;Bonjour");
        // Mail to port 1 fails and is only logged. The finally restores GreenMail's port for the
        // other tests.
        System.setProperty("mail.smtp.port", "1");
        try {
            TelvaFen.main(new String[]{config});
        } finally {
            System.setProperty("mail.smtp.port", "3025");
        }

        // Archiving and logging still happen after the mail fails.
        assertTrue(Files.exists(dossier.resolve("archive/envoi.txt")));
        assertTrue(lire("log", "log_traitement").get(0).contains(";conforme;1;1;"));
    }
}
