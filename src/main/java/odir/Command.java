package odir;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class Command {
	private static String des_key="DES";
        private static String password_key="CHANGEME";
	private static MessageResource message_resource=null;

	public Command() {
		Locale locale;

		locale=Locale.getDefault();

		message_resource=new MessageResource();
		message_resource.setLanguage(locale.getISO3Language());
		return;
	}

	public static MessageResource getMessageResource() {
		Locale locale;

		if(message_resource==null) {
			message_resource=new MessageResource();
			locale=Locale.getDefault();
			message_resource.setLanguage(locale.getISO3Language());
		}

		return message_resource;
	}

	public static SealedObject	getSealedPassword(String password) throws Exception {
		Cipher	cipher;
		SecretKeySpec	spec;

		try {
			cipher=Cipher.getInstance(des_key);
		}catch(Exception e) {
			throw new DirectoryServerException(Command.getMessageResource().getFormattedMessage(DirectoryServerException.JAVA_CIPHER_GET_INSTANCE_EXCEPTION,new String[] {Command.getMessageResource().getMessage(DirectoryServerException.JAVA_CIPHER_GET_INSTANCE_EXCEPTION)}));
		}

		spec=new SecretKeySpec(password_key.getBytes(),des_key);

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

	public static void main(String[] args) {
		return;
	}
}
