/*
 * Validates a bot model from the command line and prints its problems, grouped and sorted by rule
 * code. main loads the file through getResource. An .xmi file is first turned by getBot and
 * createBotResource into a .bot resource saved beside it, and validation runs on that resource.
 * validate runs the Xtext validator, folds repeated G17, G18 and G16 issues into one counted issue
 * each, and prints errors before warnings on standard error. The injected fields are filled only
 * when instances come from the BotStandaloneSetup injector, not from new.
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
import java.util.Collections;
import java.util.Comparator;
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

public class ValidationMain {

	/**
	 * Cached instance returned by getBotPlatformStandAlone; null until its first call.
	 */
	private static ValidationMain botPlatform;

	/**
	 * getResource takes a resource set from this provider each time it loads an input file.
	 */
	@Inject
	private Provider<ResourceSet> resourceSetProvider;
	@Inject
	private IResourceValidator validator;
	/**
	 * Holds the .bot resources written by createBotResource; the resolve-all load option is added
	 * to it on every such call.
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
		ValidationMain main = injector.getInstance(ValidationMain.class);
		
		File file = new File(args[0]);
		
		// A missing file ends the run with a message before any load is attempted.
		if(!file.exists()) {
			System.err.println("The file does not exists"); return;
		}
		Resource resource;
		// An .xmi input is loaded as XMI and re-saved as .bot beside it.
		if(args[0].endsWith(".xmi")) {
			Resource aux = main.getResource(args[0]);
			Bot bot = main.getBot(aux);
			// Only a trailing .xmi is replaced, so "models/a.xmi" is written and validated as
			// "models/a.bot".
			resource = main.createBotResource(bot, args[0].replaceAll("\\.xmi$", ".bot"));
		}else {
			resource = main.getResource(args[0]);
		}
		
		// validate only prints, so main returns normally whatever problems are found.
		main.validate(resource);
		
	}
	
	/**
	 * Writes the bot to outputUri as a UTF-8 .bot file through the Xtext resource set and returns
	 * that resource. Adding the bot to the new resource's contents moves it out of the XMI
	 * resource it was loaded from, since an EMF object sits in one resource at a time. If saving
	 * fails, the stack trace is printed and the unsaved in-memory resource is still returned, so
	 * validation still runs.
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
	 * This method returns a standalone instance of ValidationMain
	 * 
	 * @return ValidationMain instance
	 */
	public static ValidationMain getBotPlatformStandAlone() {
		// The injector is built only on the first call, and later calls return the same instance.
		if (botPlatform == null) {
			Injector injector = new BotStandaloneSetup().createInjectorAndDoEMFRegistration();
			// It is a technical setup for EMF
			botPlatform = injector.getInstance(ValidationMain.class);
		}
		return botPlatform;
	}

	/**
	 * Loads the file at path with demand load, so the model is parsed by the time this returns.
	 * The package entry lets the Bot content be resolved.
	 */
	public Resource getResource(String path) {
		ResourceSet set = resourceSetProvider.get();
		
	// Makes XMI the fallback factory for any extension that has no entry of its own in the global
	// registry, for the rest of the process.
	Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
	set.getPackageRegistry().put("http://generator", GeneratorPackage.eINSTANCE);
		
		return set.getResource(URI.createFileURI(path), true);
	}

	/**
	 * Takes the first root object and casts it. A resource whose first root is not a Bot throws
	 * ClassCastException, and an empty one throws IndexOutOfBoundsException.
	 */
	public Bot getBot(Resource resource) {
		return (Bot) resource.getContents().get(0);
	}

	public void validate(Resource resource) {
		List<Issue> list = validator.validate(resource, CheckMode.ALL, CancelIndicator.NullImpl);
		List<MyIssue> errors = new ArrayList<>();
		List<MyIssue> warnings = new ArrayList<>();
		Pattern pattern;
		Matcher matcher;
		// matches() needs the whole message to fit, so only messages that start with G and a digit
		// are counted or printed; all others are dropped.
		String regex = "G[0-9].*";
		pattern = Pattern.compile(regex);

		if (!list.isEmpty()) {
			// G17 grouping runs first because it turns the validator's Issue list into MyIssue;
			// G18 and G16 then work on that list.
			List<MyIssue> iList = groupG17(list);
			iList = groupG18(iList);
			iList = groupG16(iList);
			for (MyIssue s : iList) {
				matcher = pattern.matcher(s.getMessage());
				if (matcher.matches()) {
					// Issues of any other severity, such as INFO, are dropped even when their code
					// matches.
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

			// Orders by the numeric rule code: the text before the first tab loses its leading G
			// and is parsed, so "G9\t..." (9) sorts before "G17\t..." (17), unlike a string sort.
			// Collections.sort is stable, so issues with the same code keep their relative order.
			Collections.sort(warnings, new Comparator<MyIssue>() {
						@Override
						public int compare(MyIssue i1, MyIssue i2) {
							String code1 = i1.getMessage().split("	")[0];
							String code2 = i2.getMessage().split("	")[0];
							int num1, num2;

							num1 = Integer.parseInt(code1.substring(1));
							num2 = Integer.parseInt(code2.substring(1));
							if (num1 < num2) {
								return -1;
							} else if (num1 > num2) {
								return 1;
							} else {
								return 0;
							}
						}
					});
			
			// Errors use the same numeric code order as warnings.
			Collections.sort(errors, new Comparator<MyIssue>() {
				@Override
				public int compare(MyIssue i1, MyIssue i2) {
					String code1 = i1.getMessage().split("	")[0];
					String code2 = i2.getMessage().split("	")[0];
					int num1, num2;
					
					num1 = Integer.parseInt(code1.substring(1));
					num2 = Integer.parseInt(code2.substring(1));
					if(num1< num2) {
						return -1;
					} else if (num1> num2) {
						return 1;
					} else {
						return 0;
					}
				}
			});

			// All errors are printed before any warning.
			for (MyIssue error : errors) {
				System.err.println(error.getSeverity() + ": " + error.getMessage());
			}
			for (MyIssue warning : warnings) {
				System.err.println(warning.getSeverity() + ": " + warning.getMessage());
			}

		} else {
			// Reached only when the validator returned no issues at all.
			System.out.println("Validation successful");
		}

	}

	/**
	 * Agrupar issues que son del mismo tipo en G17
	 */
	public static List<MyIssue> groupG17(List<Issue> list) {
		Map<String,RepIssue> name_issue = new HashMap<>();
		List<MyIssue> ret = new ArrayList<>();
		
		for(Issue i : list){
			String msg = i.getMessage();
			if(msg.startsWith("G17")){ //si es igual a la G17 me lo guardo
				// The intent name is the first word after the prefix, so "G17\tThe intent greet
				// contains ..." gives "greet".
				String name = msg.replaceAll("G17\\tThe intent ", "");
				name = name.split(" ")[0];
				
				// The first issue for an intent becomes the representative with count 1, and each
				// later one only raises that count.
				if(name_issue.containsKey(name)){
					RepIssue repIssue =  name_issue.get(name);
					repIssue.addOne();
					name_issue.put(name, repIssue);
				}else{
					RepIssue repIssue = new RepIssue(1, i);
					name_issue.put(name, repIssue);
				}
			}else{
				ret.add(new MyIssue(i));
			}
		}
		
		// Non-G17 issues stay at the front in their original order. They are followed by one
		// counted issue per intent, in HashMap order, which is unspecified.
		for(String key : name_issue.keySet()){
			RepIssue repIssue = name_issue.get(key);
			int rep = repIssue.getRep();
			
			// For example, three duplicate issues for greet yield one issue reading "... greet
			// contains 3 training phrases repeated ...".
			String message = "G17\tThe intent " + key + " contains " + rep + " training phrases repeated. Two training phrases cannot be equal in the same intent";
			repIssue.setMessage(message);
			ret.add(repIssue);
		}
		
		return ret;
	}
	
	/**
	 * Folds G18 issues by intent name in the same way, on a list already converted to MyIssue. The
	 * representative keeps the first issue's underlying Issue.
	 */
	public static List<MyIssue> groupG18(List<MyIssue> list) {
		Map<String,RepIssue> name_issue = new HashMap<>();
		List<MyIssue> ret = new ArrayList<>();
		
		for(MyIssue i : list){
			String msg = i.getMessage();
			if(msg.startsWith("G18")){ //si es igual a la G18 me lo guardo
				String name = msg.replaceAll("G18\tThe intent ", "");
				name = name.split(" ")[0];
				
				if(name_issue.containsKey(name)){
					RepIssue repIssue =  name_issue.get(name);
					repIssue.addOne();
					name_issue.put(name, repIssue);
				}else{
					RepIssue repIssue = new RepIssue(1, i.getIssue());
					name_issue.put(name, repIssue);
				}
			}else{
				ret.add(i);
			}
		}
		
		for(String key : name_issue.keySet()){
			RepIssue repIssue = name_issue.get(key);
			int rep = repIssue.getRep();
	
			// The message carries the count, so a count of 2 gives "... contains 2 training phrase
			// with only a text parameter ...".
			String message = "G18\tThe intent " + key + " contains " + rep + " training phrase with only a text parameter. Training phrases should contain something more than a text parameter";
			repIssue.setMessage(message);
			ret.add(repIssue);
		}
		
		return ret;
	}
	
	public static List<MyIssue> groupG16(List<MyIssue> list) {
		Map<String,RepIssue> name_issue = new HashMap<>();
		List<MyIssue> ret = new ArrayList<>();
		
		for(MyIssue i : list){
			String msg = i.getMessage();
			if(msg.startsWith("G16")){ //si es igual a la G16 me lo guardo
				String sentences = msg.replaceAll("G16\tThe intents ", "");
				// For "G16\tThe intents A and B ...", name1 is "A"; removing "A and " leaves "B
				// ...", so name2 is "B".
				String name1 = sentences.split(" ")[0];
				String name2 = sentences.replaceAll(name1+" and ", "").split(" ")[0];
				
				// Both key orders are checked, so reports for A and B and for B and A fold into
				// one entry.
				if(name_issue.containsKey(name1+"@"+name2)){
					RepIssue repIssue =  name_issue.get(name1+"@"+name2);
					repIssue.addOne();
					name_issue.put(name1+"@"+name2, repIssue);
				}else if(name_issue.containsKey(name2+"@"+name1)) {
					RepIssue repIssue =  name_issue.get(name2+"@"+name1);
					repIssue.addOne();
					name_issue.put(name2+"@"+name1, repIssue);
				}else{
					RepIssue repIssue = new RepIssue(1, i.getIssue());
					name_issue.put(name1+"@"+name2,repIssue);
				}
			}else{
				ret.add(i);
			}
		}
		
		for(String key : name_issue.keySet()){
			RepIssue repIssue = name_issue.get(key);
			// The message is the first issue's original text, so the count does not appear in the
			// printed G16 line.
			repIssue.setMessage(repIssue.getIssue().getMessage());
			ret.add(repIssue);
		}
		
		return ret;
	}
	
}
