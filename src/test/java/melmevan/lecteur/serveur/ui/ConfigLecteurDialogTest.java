/*
 * Drives ConfigLecteurDialog through a fake IConfigLecteur whose save, reload and configure
 * methods do nothing and whose runnable writes a prepared NBLEC line to the file named in its
 * arguments. Dlg reads the dialog's status text and the enabled state of its OK button through
 * inherited fields. Each test builds a section with one filière and automatic detection, opens the
 * dialog, and checks the status and OK state. Some tests then press OK and check what the dialog
 * reports as changed. After each test, the shell is disposed and nblec.txt is deleted.
 */
package melmevan.lecteur.serveur.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.core.launch.listener.UIServiceClient;
import melmevan.core.launch.service.IServiceConstante.ISignalEvent;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.lecteur.ui.config.IConfigLecteur;
import melmevan.lecteur.ui.constante.ILecteurUIConstante.LECTEUR_EVENT;
import melmevan.service.IRessourceLecteur.FILIERE_SSV;
import melmevan.util.ByteArray;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the reader configuration dialog through its own code; the count comes from a fake -nblec run. */
class ConfigLecteurDialogTest {

	/**
	 * Same package as ConfigLecteurDialog, so statusBar, shell and typeLecteur are reachable from
	 * here.
	 */
	static class Dlg extends ConfigLecteurDialog {
		Dlg(Shell parent, IConfigLecteur c) {
			super(parent, c);
		}

		String status() {
			return statusBar.getText();
		}

		/**
		 * Looks only at the shell's direct children for a Button labelled OK, and throws when
		 * there is none.
		 */
		boolean okEnabled() {
			for (Control c : shell.getChildren())
				if (c instanceof Button && "OK".equals(((Button) c).getText()))
					return c.isEnabled();
			throw new AssertionError("no OK button");
		}
	}

	/** Answers "-nblec -filiere X -outfile f" with the NBLEC line of filière X. */
	static IConfigLecteur config(SectionConfigLecteur section, Map<String, String> nblec) {
		return new IConfigLecteur() {
			public SectionConfigLecteur getConfigLecteur() {
				return section;
			}

			public void saveConfigLecteur() {
			}

			public void reloadConfigLecteur() {
			}

			public void configureDialog(ConfigLecteurDialog dlg) {
			}

			// The arguments must be shaped like -nblec -filiere X -outfile f: args[2] picks the
			// map entry and args[4] is the file written. A filière missing from the map makes
			// Writer.append write the text null.
			public Runnable createRunnableConfig(String... args) {
				return () -> {
					try {
						Files.write(Paths.get(args[4]), Arrays.asList(nblec.get(args[2])));
					} catch (IOException e) {
						// Runnable cannot throw checked exceptions, so the IOException is wrapped.
						throw new UncheckedIOException(e);
					}
				};
			}
		};
	}

	static SectionConfigLecteur section(FILIERE_SSV filiere) {
		SectionConfigLecteur s = new SectionConfigLecteur();
		s.updateFiliere(filiere.officiel());
		s.updateDetectAuto(true);
		return s;
	}

	/**
	 * JUnit creates a new instance for each test, so each test gets its own Shell on the shared
	 * Display.
	 */
	Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void fermer() throws IOException {
		shell.dispose();
		Files.deleteIfExists(Paths.get("nblec.txt"));
	}

	@Test
	void pcscCountedIsValidAndAChangeDropsTheCount() {
		// PCSC answering NBLEC|0|3|3 shows 3 slots and enables OK. Switching the type to AUTO and
		// validating shows 3 readers but disables OK. Pressing OK then reports both a
		// configuration change and a resource change.
		Dlg d = new Dlg(shell, config(section(FILIERE_SSV.PCSC), Map.of("PCSC", "NBLEC|0|3|3")));
		d.open(false);
		assertEquals("PCSC : 3 emplacement(s) configuré(s)", d.status());
		assertTrue(d.okEnabled());

		d.typeLecteur.setCurrentValue("CodeOfficiel", FILIERE_SSV.AUTO.officiel());
		d.validation(null);
		assertEquals("3 lecteur(s) configuré(s)", d.status());
		assertFalse(d.okEnabled());

		d.okPressed();
		assertTrue(d.configChanged());
		assertTrue(d.ressourceChanged());
	}

	@Test
	void autoAddsGalssAndPcscCountsAndOkWithoutChangeSavesNothing() {
		// Under AUTO, GALSS reports 2 readers and PCSC 0, and only the GALSS count appears in the
		// status. OK is enabled, and pressing it without any change reports neither kind of
		// change.
		Dlg d = new Dlg(shell, config(section(FILIERE_SSV.AUTO), Map.of("GALSS", "NBLEC|2|0|2", "PCSC", "NBLEC|0|0|0")));
		d.open(false);
		assertEquals("GALSS : 2 lecteur(s) configuré(s)", d.status());
		assertTrue(d.okEnabled());
		d.okPressed();
		assertFalse(d.configChanged());
		assertFalse(d.ressourceChanged());
	}

	@Test
	void noReaderIsNotValid() {
		// All-zero counts give the Aucun lecteur status and keep OK disabled.
		Dlg d = new Dlg(shell, config(section(FILIERE_SSV.PCSC), Map.of("PCSC", "NBLEC|0|0|0")));
		d.open(false);
		assertEquals("PCSC : Aucun lecteur configuré", d.status());
		assertFalse(d.okEnabled());
	}

	@Test
	void reloadGalssSignalledToTheServiceKeepsTheCounts() {
		Dlg d = new Dlg(shell, config(section(FILIERE_SSV.PCSC), Map.of("PCSC", "NBLEC|0|3|3")));
		d.open(false);
		List<Runnable> signaux = new ArrayList<Runnable>();
		// sendSignal only queues the runnable, so the test decides when it runs, and sendCmd
		// answers SIGNAL| plus the event name. signaux.get(0) throws if the callback queued
		// nothing.
		d.setServiceClient(new UIServiceClient("lecteur", null, null, null) {
			public void sendSignal(Runnable r) {
				signaux.add(r);
			}

			public ArrayList<ByteArray> sendCmd(ISignalEvent ev) {
				return new ArrayList<ByteArray>(List.of(new ByteArray("SIGNAL|" + ev.name())));
			}
		});
		d.callback(LECTEUR_EVENT.RELOAD_GALSS);
		// run as the service client's task runs it
		signaux.get(0).run();
		assertEquals("PCSC : 3 emplacement(s) configuré(s)", d.status());
	}
}
