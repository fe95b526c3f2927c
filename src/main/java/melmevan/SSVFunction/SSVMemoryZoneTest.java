/*
 * Manual harness for the native SSV caller. It reads sample files into byte arrays, attaches them
 * as input zones of an SSVMemoryZoneNativeImplE, and runs SSV_Call through SSVCallerNativeImpl
 * with an output zone object of the same capacity. It then writes each output zone back to a file.
 * Each test returns 0 on success and -1 when an input file could not be read or the call throws.
 * The first three test methods return 0 without doing anything.
 */
package melmevan.SSVFunction;

import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ExceptionSSV;
import melmevan.exception.SSVCallerException;
import melmevan.exception.SSVParameterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SSVMemoryZoneTest {
    public static void main(String[] args) {
        // Only the multi-zone scenario runs, and its return code is discarded.
        SSVMemoryZoneTest test = new SSVMemoryZoneTest();
        test.EntreeMultipleSortieMultipleTest();

    }

    int entreeSimpleTest() {
        return 0;
    }

    int sortieSimpleTest() {
        return 0;
    }

    int EntreeMultipleSortieSimpleTest() {
        return 0;
    }

    int EntreeSimpleSortieSimpleTest() {
        String pathIn = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/in/";
        String pathOut = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/out/";
        byte[] bufTxt = lireDonnees(pathIn + "donneesTexte.txt");
        if (bufTxt == null)
            return -1;
        // The capacity equals the file length, so the single zone fills it exactly.
        int cap = bufTxt.length;
        // Wrapping dans un ByteBuffer
        ByteBuffer buf = ByteBuffer.wrap(bufTxt);
        buf.array();
        // Entree simple : une seule zone
        SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE(cap);
        // prepare must come first because it creates the zone list. One slot means a second attach
        // would be refused.
        memE.prepare(1);
        memE.attachZone(bufTxt);
        SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS(cap);
        SSVCaller caller = new SSVCallerNativeImpl(memE, memS);
        // Compared with the multi-zone test, the third element differs, and the last two elements
        // are "S" instead of "M".
        String[] params = { "SSV_Transfert", "APIClass", "SSVFunction", "S", "S" };
        try {
            caller.SSV_Call(params);
        } catch (SSVParameterException e) {
            e.printStackTrace();
            return -1;
        } catch (SSVCallerException e) {
            e.printStackTrace();
            return -1;
        } catch (ExceptionSSV e) {
            e.printStackTrace();
            return -1;
        }
        // The result is read from output zone 0, which the call is expected to have filled.
        byte[] bufTxtS = memS.getZone(0);
        Console.printSSV("bufTxt size" + bufTxtS.length);
        ecrireDonnees(bufTxtS, pathOut + "donneesTexte_S.txt");

        return 0;
    }

    int EntreeMultipleSortieMultipleTest() {
        String pathIn = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/in/";
        String pathOut = "C:/modSSV/SSVJava/src/melmevan/SSVFunctionTest/out/";

        byte[] bufImg = lireDonnees(pathIn + "donneesBinaire.jpg");
        byte[] bufTxt = lireDonnees(pathIn + "donneesTexte.txt");
        if (bufImg == null || bufTxt == null)
            return -1;
        // The capacity is the sum of both lengths, so both zones pass the byte limit. For example,
        // 5000 + 200 gives 5200.
        int cap = bufImg.length + bufTxt.length;
        // Calling this static method forces class initialization, which loads the native library
        // before anything else in this test touches it.
        Console.printSSV("Taille d'une adressse : " + SSVMemoryZoneNativeImplE.sizeOfAddress() + "octets");
        SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE(cap);
        memE.prepare(2);
        // Attach order fixes the zone indices: the image becomes zone 0 and the text becomes zone
        // 1.
        memE.attachZone(bufImg);
        memE.attachZone(bufTxt);
        SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS(cap);
        SSVCaller caller = new SSVCallerNativeImpl(memE, memS);

        String[] params = { "SSV_Transfert", "APIClass", "Fnc", "M", "M" };
        try {
            caller.SSV_Call(params);
        } catch (SSVParameterException e) {
            e.printStackTrace();
            return -1;
        } catch (SSVCallerException e) {
            e.printStackTrace();
            return -1;
        } catch (ExceptionSSV e) {
            e.printStackTrace();
            return -1;
        }

        // Output zones are read back with the same indices as the inputs, so each output file
        // matches its source.
        byte[] bufImgS = memS.getZone(0);
        byte[] bufTxtS = memS.getZone(1);
        ecrireDonnees(bufImgS, pathOut + "donneesBinaire_S.jpg");
        ecrireDonnees(bufTxtS, pathOut + "donneesTexte_S.txt");

        return 0;
    }

    static byte[] lireDonnees(String nomFichier) {
        byte[] buf = null;

        try {
            File f = new File(nomFichier);
            int len = (int) f.length();
            InputStream fr = new BufferedInputStream(new FileInputStream(f));
            buf = new byte[len];
            // A single read may return fewer bytes than requested. A short read only logs the
            // method name, and the partly filled buffer is still returned.
            int r = fr.read(buf, 0, len);
            if (r != len) {
                Console.printSSV("SSVMemoryZoneTest.lireDonnees()");
            }
            fr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Prints the error and returns null when the file cannot be opened.
        return buf;
    }

    static void ecrireDonnees(byte[] buf, String nomFichier) {
        OutputStream fr = null;
        try {

            // FileOutputStream creates the target file or truncates an existing one.
            fr = new BufferedOutputStream(new FileOutputStream(nomFichier));
            fr.write(buf, 0, buf.length);
        } catch (FileNotFoundException e) {
            // Errors are handed to ExceptionMelmevan.ignore with the tag "test" and not rethrown,
            // so the caller gets no failure signal.
            ExceptionMelmevan.ignore(e, "test");
        } catch (IOException e) {
            ExceptionMelmevan.ignore(e, "test");
        } finally {
            // Closing the stream in finally flushes the BufferedOutputStream. Without it, buffered
            // bytes might never reach the file.
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                ExceptionMelmevan.ignore(e, "test");
            }
        }

    }

}
