/*
 * Validates a bot model given on the command line and prints its rule-coded problems on standard
 * error. main loads the file with getResource. An .xmi file is first turned by getBot and
 * createBotResource into a .bot resource saved beside it, and that resource is what validate
 * checks. validate runs the Xtext validator and keeps only warnings and errors whose message
 * starts with G and a digit. It prints a total, then the errors, then the warnings, each in the
 * validator's order. Instances must come from the BotStandaloneSetup injector so the injected
 * fields are filled.
 */
package org.xtext.botGenerator.generator;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import generator.Bot;
import generator.GeneratorPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;
import org.xtext.botGenerator.BotStandaloneSetup;

public class ValidationMain2 {

	/**
	 * Lazily created instance returned by getBotPlatformStandAlone.
	 */
	private static ValidationMain2 botPlatform;

	/**
	 * getResource takes a resource set from this provider each time it loads a file.
	 */
	@Inject
	private Provider<ResourceSet> resourceSetProvider;
	@Inject
	private IResourceValidator validator;
	/**
	 * Receives the .bot resources that createBotResource writes.
	 */
	@Inject
	private XtextResourceSet resourceSetXtext;
	
	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("Aborting: no path to EMF resource provided!");
			return;
		}
		
		// create injector according to generated DSL language
		Injector injector = new BotStandaloneSetup().createInjectorAndDoEMFRegistration();
				
		// It is a technical setup for EMF
		ValidationMain2 main = injector.getInstance(ValidationMain2.class);
		
		File file = new File(args[0]);
		
		// A missing file ends the run with a message before any load is attempted.
		if(!file.exists()) {
			System.err.println("The file does not exists"); return;
		}
		Resource resource;
		if(args[0].endsWith(".xmi")) {
			Resource aux = main.getResource(args[0]);
			Bot bot = main.getBot(aux);
			// Only a trailing .xmi is replaced, so "in/a.xmi" is written and validated as
			// "in/a.bot".
			resource = main.createBotResource(bot, args[0].replaceAll("\\.xmi$", ".bot"));
		}else {
			resource = main.getResource(args[0]);
		}
		
		main.validate(resource);
		
	}
	
	/**
	 * Saves the bot as a UTF-8 .bot file and returns its resource. Adding the bot moves it out of
	 * the XMI resource. A failed save only prints the stack trace, so the in-memory resource is
	 * still validated.
	 */
	private Resource createBotResource(Bot bot, String outputUri) {
	      resourceSetXtext.addLoadOption(XtextResource.OPTION_RESOLVE_ALL, Boolean.TRUE);
	      
	      // Mapping ECore Metamodel Uri and corresponding EPackage instance of their respective
	      // metamodel
	      if (!EPackage.Registry.INSTANCE.containsKey("http://generator")) { 
	          EPackage.Registry.INSTANCE.put(
	                  "http://generator", 
	                  GeneratorPackage.eINSTANCE);      
	      }
	      
	      // Get the resource to save generated .bot file.
	      Resource resourceDsl = resourceSetXtext.createResource(URI.createFileURI(outputUri));
	      
	      // Adding generated model to the context of resource.
	      resourceDsl.getContents().add(bot);
	      
	      try {
	        Map<Object, Object> options = new HashMap<Object, Object>();
	        options.put(XtextResource.OPTION_ENCODING, "UTF-8");
	        
	        // Saving the model with specified encoding.
	        resourceDsl.save(options);  
	      } catch (IOException e) {
	          e.printStackTrace();
	      }
	      
	      return resourceDsl;
	  }
	
	/**
	 * This method returns a standalone instance of ValidationMain2
	 * 
	 * @return ValidationMain2 instance
	 */
	public static ValidationMain2 getBotPlatformStandAlone() {
		// Builds the injector only on the first call, and later calls share one instance.
		if (botPlatform == null) {
			Injector injector = new BotStandaloneSetup().createInjectorAndDoEMFRegistration();
			// It is a technical setup for EMF
			botPlatform = injector.getInstance(ValidationMain2.class);
		}
		return botPlatform;
	}

	public Resource getResource(String path) {
		ResourceSet set = resourceSetProvider.get();
		
	// Makes XMI the fallback factory for any extension without its own entry in the global
	// registry, for the rest of the process.
	Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
	set.getPackageRegistry().put("http://generator", GeneratorPackage.eINSTANCE);
		
		return set.getResource(URI.createFileURI(path), true);
	}

	public Bot getBot(Resource resource) {
		// Assumes the first root object is a Bot; an empty resource throws
		// IndexOutOfBoundsException.
		return (Bot) resource.getContents().get(0);
	}

	public void validate(Resource resource) {
		List<Issue> list = validator.validate(resource, CheckMode.ALL, CancelIndicator.NullImpl);
		List<Issue> errors = new ArrayList<>();
		List<Issue> warnings = new ArrayList<>();
		Pattern pattern;
		Matcher matcher;
		// matches() needs the whole message to fit, so messages that do not start with G and a
		// digit are neither counted nor printed.
		String regex = "G[0-9].*";
		pattern = Pattern.compile(regex);

		if (!list.isEmpty()) {
			for (Issue s : list) {
				matcher = pattern.matcher(s.getMessage());
				if (matcher.matches()) {
					// Issues with other severities, such as INFO, are skipped.
					if (s.getSeverity() == Severity.WARNING) {
						warnings.add(s);
					} else if (s.getSeverity() == Severity.ERROR) {
						errors.add(s);
					}
				}
			}
			System.err
					.println("Total " + (errors.size() + warnings.size()) + " problems, " + errors.size() + " errors and "
							+ warnings.size() + " warnings");

			// All errors print before any warning, each group in the order the validator reported
			// them.
			for (Issue error : errors) {
				System.err.println(error.getSeverity() + ": " + error.getMessage());
			}
			for (Issue warning : warnings) {
				System.err.println(warning.getSeverity() + ": " + warning.getMessage());
			}

		} else {
			// Printed only when the validator reported no issues at all.
			System.out.println("Validation successful");
		}
	}

}
