/*
 * Runs one directory-service operation from command-line arguments and prints its result. The
 * first argument names the operation, and `run` maps it onto a call on a new `DirectoryServer`
 * through the `DirectoryService` interface. `argument` reads each positional argument and reports
 * a missing one by its own message key. Passwords are wrapped by `getSealedPassword` before they
 * reach `register` or `login`. Failures become `DirectoryServerException`s whose text comes from
 * `MessageResource`, whose static state is loaded by the constructor or lazily by
 * `getMessageResource`.
 */
package odir;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class Command {
	/**
	 * The same name is passed to `Cipher.getInstance` and to the `SecretKeySpec`, so the cipher
	 * and the key must use one algorithm.
	 */
	private static String cipher_algorithm="DES";
        /**
         * The key bytes come from `getBytes()` with the platform default charset. If their length
         * does not suit the algorithm, `cipher.init` fails and the user sees
         * `JAVA_CIPHER_INIT_EXCEPTION`.
         */
        private static String password_key="CHANGEME";
	/**
	 * `MessageResource` keeps its state in static fields, so this handle and any other instance
	 * see the same language and loaded messages.
	 */
	private static MessageResource message_resource=null;

	/**
	 * Each new `Command` calls `setLanguage`, which discards the messages already loaded and
	 * reloads them for the default locale's three-letter language code.
	 */
	public Command() {
		Locale locale;

		locale=Locale.getDefault();

		message_resource=new MessageResource();
		message_resource.setLanguage(locale.getISO3Language());
		return;
	}

	/**
	 * Used from static code such as `error` and `getSealedPassword`. When the constructor has
	 * already run, this returns its handle and reloads nothing.
	 */
	public static MessageResource getMessageResource() {
		Locale locale;

		if(message_resource==null) {
			message_resource=new MessageResource();
			locale=Locale.getDefault();
			message_resource.setLanguage(locale.getISO3Language());
		}

		return message_resource;
	}

	/**
	 * Gets a cipher, builds a key from `password_key`, initialises the cipher for encryption and
	 * seals the password string with it. A failure at any of these steps is replaced by a
	 * `DirectoryServerException` keyed to that step, and the original exception is dropped. These
	 * are not caught by the parse-error handler in `run`, so they reach `main` unchanged.
	 */
	public static SealedObject	getSealedPassword(String password) throws Exception {
		Cipher	cipher;
		SecretKeySpec	spec;

		try {
			cipher=Cipher.getInstance(cipher_algorithm);
		}catch(Exception e) {
			throw new DirectoryServerException(Command.getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_CIPHER_GET_INSTANCE_EXCEPTION,new String[] {Command.getMessageResource().getMessage(DirectoryServerException.JAVA_CIPHER_GET_INSTANCE_EXCEPTION)}));
		}

		spec=new SecretKeySpec(password_key.getBytes(),cipher_algorithm);

		try {
			cipher.init(Cipher.ENCRYPT_MODE,spec);
		}catch(Exception e) {
			throw new DirectoryServerException(Command.getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_CIPHER_INIT_EXCEPTION,new String[] {Command.getMessageResource().getMessage(DirectoryServerException.JAVA_CIPHER_INIT_EXCEPTION)}));
		}

		try {
			return new SealedObject(password,cipher);
		}catch(Exception e) {
			throw new DirectoryServerException(Command.getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_SEALED_OBJECT,new String[] {Command.getMessageResource().getMessage(DirectoryServerException.JAVA_SEALED_OBJECT)}));
		}
	}

	/**
	 * Formats `cause` with one element, its localized text. With no format entry the result is
	 * just that text, and with no translation loaded it is the `cause` string itself, for example
	 * "illegal value.".
	 */
	private static DirectoryServerException error(String cause) {
		return new DirectoryServerException(getMessageResource().getFormattedMessage(cause,new String[] {getMessageResource().getMessage(cause)}));
	}

	/**
	 * Reads a positional argument or fails with the message for the named parameter. For example,
	 * `get` given only a key fails with `URI_PARAMETER_NOT_FOUND`.
	 */
	private static String argument(String[] args,int index,String cause) throws Exception {
		if(index<args.length) return args[index];
		throw error(cause);
	}

	public Object run(String[] args) throws Exception {
		DirectoryService	service;
		String	name;
		String	key;
		URI	uri;
		byte[]	data;
		String	parameter;

		// An empty argument list is reported with `ILLEGAL_COMMAND_NAME`, the same key used for an
		// unknown name.
		name=argument(args,0,DirectoryServerException.ILLEGAL_COMMAND_NAME);
		// The server is created before the name is checked, so an unknown command still constructs
		// it.
		service=new DirectoryServer();

		try {
			switch(name) {
			case "register":
				return service.register(argument(args,1,DirectoryServerException.OWNER_PARAMETER_NOT_FOUND),getSealedPassword(argument(args,2,DirectoryServerException.PASSWORD_PARAMETER_NOT_FOUND)));
			case "login":
				return service.login(argument(args,1,DirectoryServerException.OWNER_PARAMETER_NOT_FOUND),getSealedPassword(argument(args,2,DirectoryServerException.PASSWORD_PARAMETER_NOT_FOUND)));
			// This is the only branch that needs the concrete class. It returns null, so `main`
			// prints nothing.
			case "OServ":
				((DirectoryServer)service).OServ();
				return null;
			case "logout":
				return service.logout(argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND));
			case "erase":
				return service.erase(argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND));
			case "user":
				return service.user(argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND));
			case "put":
			case "append":
				// `put` and `append` share parsing. The URI is parsed before the source file is
				// read, so a bad URI is reported even when the file is also missing.
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				try {
					// The whole source file is read into memory. Any `IOException`, not only a
					// missing file, is reported as `ERROR_FILE_NOT_FOUND`.
					data=Files.readAllBytes(Paths.get(argument(args,3,DirectoryServerException.SOURCE_PARAMETER_NOT_FOUND)));
				}catch(IOException e) {
					throw error(DirectoryServerException.ERROR_FILE_NOT_FOUND);
				}
				if(name.equals("put")) return service.put(uri,data,key);
				return service.append(uri,data,key);
			case "get":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.get(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "cut":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				// The offset is parsed as a long and the length as an int. Non-numeric or
				// out-of-range text raises `NumberFormatException`, which the catch below turns
				// into `ILLEGAL_VALUE`.
				return service.cut(uri,key,Long.parseLong(argument(args,3,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)),Integer.parseInt(argument(args,4,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)));
			case "execute":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				// Builds a newline-separated block: two inputs, the count of extra arguments, then
				// each extra. For example, `execute K U a b x y` yields "a\nb\n2\nx\ny\n", which
				// is sent as default-charset bytes.
				parameter=argument(args,3,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)+"\n"+argument(args,4,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)+"\n"+(args.length-5)+"\n";
				for(int i=5;i<args.length;i++) parameter=parameter+args[i]+"\n";
				return service.execute(uri,parameter.getBytes(),key);
			case "directory":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.directory(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "delete":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.delete(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "isDirectory":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.isDirectory(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "list":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.list(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "remove":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.remove(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "executeOn":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.executeOn(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "executeOff":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				return service.executeOff(new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND)),key);
			case "split":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				return service.split(uri,Integer.parseInt(argument(args,3,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)),key);
			case "merge":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				return service.merge(uri,key,Integer.parseInt(argument(args,3,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)));
			case "delete_split":
				key=argument(args,1,DirectoryServerException.SESSION_KEY_PARAMETER_NOT_FOUND);
				uri=new URI(argument(args,2,DirectoryServerException.URI_PARAMETER_NOT_FOUND));
				return service.delete_split(uri,key,Integer.parseInt(argument(args,3,DirectoryServerException.INPUT_PARAMETER_NOT_FOUND)));
			default:
				throw error(DirectoryServerException.ILLEGAL_COMMAND_NAME);
			}
		}catch(NumberFormatException|URISyntaxException e) {
			throw error(DirectoryServerException.ILLEGAL_VALUE);
		}
	}

	/**
	 * Results of type `byte[]`, such as file contents from `get` or `cut`, are written raw. Other
	 * non-null results are printed with a newline, so booleans appear as "true" or "false".
	 */
	public static void main(String[] args) {
		Object	result;

		try {
			result=new Command().run(args);
			if(result instanceof byte[]) System.out.write((byte[])result);
			else if(result!=null) System.out.println(result);
			System.out.flush();
		}catch(Exception e) {
			// Only the message is printed, which is the localized text built by `error`. The exit
			// status of 1 lets scripts detect failure.
			System.err.println(e.getMessage());
			System.exit(1);
		}
		return;
	}
}
