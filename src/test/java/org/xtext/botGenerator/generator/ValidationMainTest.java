/*
 * Tests the two command-line validators end to end: each test writes a bot into a temporary
 * folder, runs a main with both streams captured, and compares the printed text. ValidationMain is
 * expected to group problems by code and ValidationMain2 to print one line per problem, both on
 * standard error. PROBLEMS edits the valid PIZZERIA text to raise G16, G17 and G18.
 */
package org.xtext.botGenerator.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import generator.Bot;
import generator.GeneratorFactory;
import generator.Intent;
import generator.Literal;
import generator.Parameter;
import generator.ParameterToken;
import generator.TrainingPhrase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationMainTest {

	/**
	 * The lone "pizza;" phrase holds only the text parameter; cleanBotIsSuccessful strips it to
	 * get a bot with no problems.
	 */
	static final String PIZZERIA = "Chatbot pizzeria\n"
			+ "intent greet {\n\tinputs {\n\t\t\"hello\";\n\t\t\"good morning\";\n\t}\n}\n"
			+ "intent order {\n\tparameter pizza : text\n\tparameter amount : number\n"
			+ "\tinputs {\n\t\t\"I want\" amount pizza;\n\t\tpizza;\n\t}\n}\n";

	/** The example with G16, G17, G18 and the cases that raise none: amount alone is a number. */
	static final String PROBLEMS = PIZZERIA
			.replace("\"good morning\";\n", "\"Good morning\";\n\t\t\"Hello\";\n")
			.replace("intent order", "intent welcome {\n\tinputs {\n\t\t\"hello\";\n\t\t\"good morning\";\n\t}\n}\nintent order")
			.replace("\t\tpizza;\n", "\t\tpizza;\n\t\tamount;\n");

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so files never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs a main and returns what it printed on standard output and on standard error. */
	static String[] run(Consumer<String[]> main, String... args) {
		// The real streams are kept so the finally block restores them even when main throws;
		// otherwise later tests would print into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			main.accept(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Index 0 holds standard output and index 1 standard error, decoded with the platform
		// default charset.
		return new String[] { o.toString(), e.toString() };
	}

	/**
	 * Writes text under name in the per-test folder, replacing any file already there.
	 */
	File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void cleanBotIsSuccessful() throws Exception {
		// Without "pizza;" every phrase has text beside its parameters, so not even a warning is
		// expected.
		File bot = write("model.bot", PIZZERIA.replace("\t\tpizza;\n", ""));
		assertEquals("Validation successful\n", run(ValidationMain::main, bot.getPath())[0]);
	}

	@Test
	public void xmiIsSavedAsBotBesideItAndValidated() throws Exception {
		GeneratorFactory factory = GeneratorFactory.eINSTANCE;
		Bot bot = factory.createBot();
		bot.setName("shop");
		Intent intent = factory.createIntent();
		intent.setName("order");
		Parameter pizza = factory.createParameter();
		pizza.setName("pizza");
		intent.getParameters().add(pizza);
		TrainingPhrase phrase = factory.createTrainingPhrase();
		Literal literal = factory.createLiteral();
		literal.setText("I want");
		ParameterToken token = factory.createParameterToken();
		token.setParameter(pizza);
		phrase.getTokens().add(literal);
		phrase.getTokens().add(token);
		intent.getInputs().add(phrase);
		bot.getIntents().add(intent);
		File dir = folder.newFolder("models.xmi.d");
		Resource xmi = new XMIResourceImpl(URI.createFileURI(new File(dir, "shop.xmi").getPath()));
		xmi.getContents().add(bot);
		xmi.save(null);

		// ValidationMain2 must validate the XMI and, as the lines below require, leave shop.bot in
		// the same folder.
		assertEquals("Validation successful\n", run(ValidationMain2::main, new File(dir, "shop.xmi").getPath())[0]);

		// Reloading shop.bot through the text loader checks that the written syntax parses back to
		// the same intent and tokens.
		ValidationMain main = ValidationMain.getBotPlatformStandAlone();
		Bot saved = main.getBot(main.getResource(new File(dir, "shop.bot").getPath()));
		Intent order = saved.getIntents().get(0);
		assertEquals(1, saved.getIntents().size());
		assertEquals("order", order.getName());
		assertEquals("I want", ((Literal) order.getInputs().get(0).getTokens().get(0)).getText());
		// The token must point at the intent's own parameter object after the round trip.
		assertEquals(order.getParameters().get(0),
				((ParameterToken) order.getInputs().get(0).getTokens().get(1)).getParameter());
	}

	@Test
	public void missingFileOrArgumentIsReported() {
		// Only standard error is checked, by substring.
		assertTrue(run(ValidationMain::main, folder.getRoot() + "/none.bot")[1].contains("The file does not exists"));
		assertTrue(run(ValidationMain2::main)[1].contains("Aborting: no path to EMF resource provided!"));
	}

	@Test
	public void problemsAreGroupedAndSortedByCode() throws Exception {
		File bot = write("pizzeria.bot", PROBLEMS);
		// Grouped, greet's "hello" and "Hello" count as 2 repeats, so repeats ignore case. G16
		// appears once, naming only the first shared phrase, and "amount;" raises no G18 because
		// amount is a number.
		assertEquals("Total 3 problems, 2 errors and 1 warnings\n"
				+ "ERROR: G16\tThe intents greet and welcome have the same training phrase \"hello\"\n"
				+ "ERROR: G17\tThe intent greet contains 2 training phrases repeated. Two training phrases cannot be equal in the same intent\n"
				+ "WARNING: G18\tThe intent order contains 1 training phrase with only a text parameter. Training phrases should contain something more than a text parameter\n",
				run(ValidationMain::main, bot.getPath())[1]);
	}

	@Test
	public void problemsArePrintedOneByOne() throws Exception {
		File bot = write("pizzeria.bot", PROBLEMS);
		String g16 = "ERROR: G16\tThe intents ";
		// Ungrouped, shared phrases are reported from both intents: 3 lines for greet, 2 for
		// welcome, plus 2 G17, giving 7 errors and one warning, 8 in all.
		assertEquals("Total 8 problems, 7 errors and 1 warnings\n"
				+ g16 + "greet and welcome have the same training phrase \"hello\"\n"
				+ g16 + "greet and welcome have the same training phrase \"Good morning\"\n"
				+ g16 + "greet and welcome have the same training phrase \"Hello\"\n"
				+ "ERROR: G17\tThe intent greet repeats the training phrase \"hello\"\n"
				+ "ERROR: G17\tThe intent greet repeats the training phrase \"Hello\"\n"
				+ g16 + "welcome and greet have the same training phrase \"hello\"\n"
				+ g16 + "welcome and greet have the same training phrase \"good morning\"\n"
				+ "WARNING: G18\tThe intent order has the training phrase \"pizza\" with only a text parameter\n",
				run(ValidationMain2::main, bot.getPath())[1]);
	}
}
