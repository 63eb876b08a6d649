/*
 * Decides whether an app may send a given APDU to a secure element, using access rules read from
 * the card and the SHA-1 hash of the app's signing certificate. checkAccess is the entry point:
 * after a device reset or on a SELECT by AID it may re-read the rule files (ODF, DODF, AC main,
 * rules, conditions) through a FileCache into the rules list. It then picks the records that match
 * the selected AID and certificate hash and folds them into currentRule with resolveConflict.
 * Later commands are judged against currentRule and the selected AID. State such as
 * deviceWasReset, refreshTag, selectedAid and rules is kept in plain, unsynchronized fields shared
 * across calls.
 */
package com.quadedor.copni.rulecheck;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quadedor.copni.Datalink;
import com.quadedor.copni.accesscontrol.arf.APDUAccessRule;
import com.quadedor.copni.accesscontrol.arf.APDUFilter;
import com.quadedor.copni.accesscontrol.arf.AccessControlMainFile;
import com.quadedor.copni.accesscontrol.arf.AccessRule;
import com.quadedor.copni.accesscontrol.arf.Condition;
import com.quadedor.copni.accesscontrol.arf.Rule;
import com.quadedor.copni.accesscontrol.arf.Target;
import com.quadedor.copni.accesscontrol.arf.pkcs15.ODF;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.log.CopniLogger;
import com.quadedor.log.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bn.CoderFactory;
import org.bn.IDecoder;

/**
 * Ties one Datalink connection to the certificate hash and rule state that checkAccess works from.
 */
public class AccessControlManager {
	
	private String version = "1.8.0.1";

	/**
	 * Selecting this AID is allowed without a rule lookup; it is also the applet that
	 * checkRefreshTag selects to look for access rules.
	 */
	private static final byte[] pkcs15Aid = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35};
	/**
	 * A SELECT of this AID or of arfShortAid is allowed and sets arfSelected, which
	 * isAccessAllowed honours until a later refresh selects another AID.
	 */
	private static final byte[] arfAid = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00};
	private static final byte[] arfShortAid = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};
	/**
	 * Stands for a rule file whose target is the default AID, and for the AID used when a
	 * refreshed command carries no AID, so the two match each other by Arrays.equals.
	 */
	private static final byte[] anyAid = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

	private Datalink connection; 
	/**
	 * SHA-1 of the app's signing certificate, set once in the constructor; it stays null when that
	 * fails, in which case illegalCertificate is set.
	 */
	private byte[] certHash;
	/**
	 * AID the current rule was resolved for; read by isAccessAllowed and reset to anyAid when
	 * checkRefreshTag finds no applet or a new refresh tag.
	 */
	private byte[] selectedAid;
	/**
	 * Two-byte file reference taken from the DODF by readPkcs15Files; checkRefreshTag uses it to
	 * select and re-read the AC main file.
	 */
	private byte[] acMainReference;
	/**
	 * Rule resolved by the last refresh in checkAccess; every later command is judged by it until
	 * the next SELECT by AID or device reset.
	 */
	private AccessRecord currentRule;
	public boolean arfSelected = false;
	/**
	 * Set when the signing certificate hash can't be computed; checkAccess then denies every
	 * command.
	 */
	public boolean illegalCertificate = false;
	/**
	 * Starts true so the first checkAccess call refreshes the rules; onDevicePluggedIn sets it
	 * again and checkRefreshTag clears it.
	 */
	private boolean deviceWasReset = true;

	/**
	 * Flat list of records from all conditions files; readRulesAndConditions and replaceRules
	 * replace its whole content.
	 */
	private List<AccessRecord> rules = new ArrayList<AccessRecord>();

	/**
	 * Refresh tag from the last AC main file read, compared in checkRefreshTag to tell whether the
	 * rules changed; only an 8-byte tag enables the re-read of the AC main file there.
	 */
	private byte[] refreshTag = new byte[1];

	private boolean refreshAttempted = false;

	public static int guard;

	/**
	 * Hashes the calling package's signing certificate right away; a failure doesn't throw but
	 * marks illegalCertificate.
	 */
	public AccessControlManager(Datalink connection, Context context) throws CopniCommunicationException {
		this.connection = connection;
		checkPackageCertificate(context);
	}

	/**
	 * Returns whichever of two records wins, or a merged record. A record with a specific AID
	 * beats one with a null (all AIDs) AID, whatever the permissions. When both are specific or
	 * both null, NEVER wins over everything, APDU_FILTER wins over ALWAYS, and two APDU_FILTER
	 * records merge their filter lists. Equal NEVER or ALWAYS keeps rule1, except that two
	 * all-AIDs NEVER records return rule2. AIDs are only tested for null, never compared by value.
	 */
	private AccessRecord resolveConflict(AccessRecord rule1, AccessRecord rule2) {
		CopniLogger.debug("AccessControl","Entered resolveConflict()");
		CopniLogger.debug("AccessControl","rule1:");
		this.logRule(rule1);
		CopniLogger.debug("AccessControl","rule2:");
		this.logRule(rule2);
		if ((rule1.aid != null) && (rule2.aid == null)) {
			CopniLogger.debug("AccessControl","rule1 AID = SPECIFIC; rule2 AID = ALL\nrule1 has priority");
		}
		else if ((rule1.aid == null) && (rule2.aid != null)) {
			CopniLogger.debug("AccessControl","rule1 AID = ALL; rule2 AID = SPECIFIC\nrule2 has priority");
			rule1 = rule2;
		}
		else {
			// An illegal permission state falls through the remaining cases and on into the all-AIDs resolution
			if (rule1.aid != null) {
				CopniLogger.debug("AccessControl","rule1 AID = SPECIFIC; rule2 AID = SPECIFIC");
				switch (rule2.permission) {
				case NEVER:
					switch (rule1.permission) {
					case NEVER:
						CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = NEVER\nrule1 has priority");
						return rule1;
					case APDU_FILTER:
						CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = APDU_FILTER\nrule2 has priority");
						rule1 = rule2;
						return rule1;
					case ALWAYS:
						CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = ALWAYS\nrule2 has priority");
						rule1 = rule2;
						return rule1;
					default:
						CopniLogger.error("AccessControl","Illegal Rule State 1");
						break;
					}
				case APDU_FILTER:
					switch (rule1.permission) {
					case NEVER:
						CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = NEVER\nrule1 has priority");
						return rule1;
					case APDU_FILTER:
						// Example: filters [F1] and [F2, F3] give one APDU_FILTER record with [F1,
						// F2, F3].
						CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = APDU_FILTER\nrule1 + rule2: Combining APDU Filters");
						rule1 = this.combineFilters(rule1, rule2);
						return rule1;
					case ALWAYS:
						CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = ALWAYS\nrule2 has priority");
						rule1 = rule2;
						return rule1;
					default:
						CopniLogger.error("AccessControl","Illegal Rule State 2");
						break;
					}
				case ALWAYS:
					switch (rule1.permission) {
					case NEVER:
						CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = NEVER\nrule1 has priority");
						return rule1;
					case APDU_FILTER:
						CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = APDU_FILTER\nrule1 has priority");
						return rule1;
					case ALWAYS:
						CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = ALWAYS\nrule1 has priority");
						return rule1;
					default:
						CopniLogger.error("AccessControl","Illegal Rule State 3");
						break;
					}
				default:
					CopniLogger.error("AccessControl","Illegal Rule State 4");
					break;
				}
			}
			CopniLogger.debug("AccessControl","rule1 AID = ALL; rule2 AID = ALL");
			switch (rule2.permission) {
			case NEVER:
				switch (rule1.permission) {
				case NEVER:
					CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = NEVER\nrule2 has priority");
					rule1 = rule2;
					return rule1;
				case APDU_FILTER:
					CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = APDU_FILTER\nrule2 has priority");
					rule1 = rule2;
					return rule1;
				case ALWAYS:
					CopniLogger.debug("AccessControl","rule2 Access = NEVER; rule1 Access = ALWAYS\nrule2 has priority");
					rule1 = rule2;
					return rule1;
				default:
					CopniLogger.error("AccessControl","Illegal Rule State 5");
					break;
				}
			case APDU_FILTER:
				switch (rule1.permission) {
				case NEVER:
					CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = NEVER\nrule1 has priority");
					return rule1;
				case APDU_FILTER:
					CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = APDU_FILTER\nrule1 + rule2: Combining APDU Filters");
					rule1 = this.combineFilters(rule1, rule2);
					return rule1;
				case ALWAYS:
					CopniLogger.debug("AccessControl","rule2 Access = APDU_FILTER; rule1 Access = ALWAYS\nrule2 has priority");
					rule1 = rule2;
					return rule1;
				default:
					CopniLogger.error("AccessControl","Illegal Rule State 6");
					break;
				}
			case ALWAYS:
				switch (rule1.permission) {
				case NEVER:
					CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = NEVER\nrule1 has priority");
					return rule1;
				case APDU_FILTER:
					CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = APDU_FILTER\nrule1 has priority");
					return rule1;
				case ALWAYS:
					CopniLogger.debug("AccessControl","rule2 Access = ALWAYS; rule1 Access = ALWAYS\nrule1 has priority");
					return rule1;
				default:
					CopniLogger.error("AccessControl","Illegal Rule State 7");
					break;
				}
			default:
				CopniLogger.error("AccessControl","Illegal Rule State 8");
				break;
			}
			CopniLogger.error("AccessControl","Illegal Rule State 9");
			rule1 = null;
		}
		return rule1;
	}

	/**
	 * Builds a new APDU_FILTER record with rule1's permission, AID and hash, and the filters of
	 * rule1 followed by those of rule2. Each filter is copied into a fresh 8-byte array, so every
	 * filter must hold at least 8 bytes or arraycopy throws, and bytes past the eighth are
	 * dropped. The two input records are not modified.
	 */
	private AccessRecord combineFilters(final AccessRecord rule1, final AccessRecord rule2) {
		AccessRecord apduFilter = new AccessRecord();
		apduFilter.permission = rule1.permission;
		apduFilter.aid = rule1.aid;
		apduFilter.hash = rule1.hash;
		final ArrayList<byte[]> filters = new ArrayList<byte[]>();
		final Iterator<byte[]> iterator = rule1.filters.iterator();
		while (iterator.hasNext()) {
			final byte[] filter = iterator.next();
			final byte[] newFilter = new byte[8];
			System.arraycopy(filter, 0, newFilter, 0, 8);
			filters.add(newFilter);
		}
		final Iterator<byte[]> iterator2 = rule2.filters.iterator();
		while (iterator2.hasNext()) {
			final byte[] filter = iterator2.next();
			final byte[] newFilter2 = new byte[8];
			System.arraycopy(filter, 0, newFilter2, 0, 8);
			filters.add(newFilter2);
		}
		apduFilter.filters = filters;
		return apduFilter;
	}

	/**
	 * Folds the list left to right through resolveConflict: for records r0, r1, r2 the result is
	 * resolveConflict(resolveConflict(r0, r1), r2). The list must not be empty because get(0)
	 * would throw; getRelevantConditions never returns an empty list.
	 */
	private AccessRecord resolveRules(final List<AccessRecord> conditions) {
		AccessRecord resolvedRule = conditions.get(0);
		if (conditions.size() == 1) {
			CopniLogger.debug("AccessControl", "resolveAccessControlConflicts() returns only rule: " + resolvedRule.toString());
		}
		else {
			CopniLogger.debug("AccessControl", "More than one Access Control relevant rule was found. Resolving conflicts...");
			resolvedRule = this.resolveConflict(resolvedRule, conditions.get(1));
			if (conditions.size() > 2) {
				for (int i = 2; i < conditions.size(); ++i) {
					resolvedRule = this.resolveConflict(resolvedRule, conditions.get(i));
				}
			}
			CopniLogger.debug("AccessControl", "resolveAccessControlConflicts() returns rule: " + resolvedRule.toString());
		}
		return resolvedRule;
	}


	/**
	 * Looks up the AC main file named by the reference in the file cache and decodes it into the
	 * refresh tag (first) and the rules file path (second). A reference shorter than two bytes is
	 * rejected with READ_AC_MAIN_FILE before the lookup.
	 */
	private static BytePair readAcMain(final byte[] acMainReference, FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		try {
			if (acMainReference.length < 2) {
				throwAccessError(null, AccessControlException2.ErrorCode.READ_AC_MAIN_FILE, "Illegal file length");
			}

			byte[] bytes=fileCache.getFileData(HexUtil.normalize(acMainReference));
			BytePair bytePair = parseAcMain(bytes);
			return bytePair;
		}
		catch (AccessControlException2 ex) {
			throw ex;
		}
	}

	/**
	 * Judges one command against the state left by the last refresh. The pkcs15Aid applet and the
	 * ARF applets pass everything; otherwise currentRule decides: NEVER denies, ALWAYS allows, and
	 * APDU_FILTER allows when any filter matches the command header. A record whose permission is
	 * none of the three is denied. Expects selectedAid and currentRule to have been set by an
	 * earlier refresh in checkAccess.
	 */
	private AccessResult isAccessAllowed(byte[] apdu, boolean refreshPerformed) throws AccessControlException2{
		if (selectedAid.length > 0){
			CopniLogger.debug("AccessControl","currentSelectedAid = "+HexUtil.bytesToHex(selectedAid));
		}
		if (Arrays.equals(selectedAid, AccessControlManager.pkcs15Aid)) {
			CopniLogger.debug("AccessControl","The AID is ARF the access is allowed");
			return AccessResult.AccessAllowed;
		}
		if (arfSelected) {
			CopniLogger.debug("AccessControl","The AID is ARF the access is allowed");
			return AccessResult.AccessAllowed;
		}
		CopniLogger.debug("AccessControl","isAccessAllowed () starts");
		CopniLogger.debug("AccessControl","Cert = " + HexUtil.bytesToHex(certHash));
		CopniLogger.debug("AccessControl","apdu = " + HexUtil.bytesToHex(apdu));
		if (this.currentRule.permission == AccessRecord.Permission.NEVER) {
			CopniLogger.debug("AccessControl","RESULT = NEVER");
			return AccessResult.AccessDenied;
		}
		if (this.currentRule.permission == AccessRecord.Permission.ALWAYS) {
			CopniLogger.debug("AccessControl","RESULT = ALWAYS");
			return AccessResult.AccessAllowed;
		}
		AccessResult fileRes = AccessResult.AccessDenied;
		if (this.currentRule.permission == AccessRecord.Permission.APDU_FILTER) {
			CopniLogger.debug("AccessControl","RESULT = APDU_FILTER");
			// During a refresh, the SELECT by AID command itself passes an APDU_FILTER rule; its
			// filters then apply to the commands that follow.
			if (refreshPerformed && this.isSelectByAidApdu(apdu)) {
				fileRes = AccessResult.AccessAllowed;
			}
			else {
				// The first matching filter allows; with an empty filter list the result stays
				// denied.
				final Iterator<byte[]> iter = this.currentRule.filters.iterator();
				while (iter.hasNext()) {
					if (this.isApduAllowed(iter.next(), apdu)) {
						fileRes = AccessResult.AccessAllowed;
						break;
					}
				}
			}
		}
		return fileRes;
	}

	/**
	 * Reads the conditions file named by a rule file and turns it into records that carry that
	 * rule file's AID.
	 */
	private List<AccessRecord> readConditionsFile(final FirmwareBlock ruleFile, final short conditionsFilename, final FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		byte[] data = fileCache.getFileData(conditionsFilename);
		return this.parseConditions(ruleFile, data);
	}

	/**
	 * Decodes a conditions file into one record per Condition; any decoding or building failure is
	 * rethrown as READ_AC_CONDITIONS_FILE.
	 */
	private List<AccessRecord> parseConditions(final FirmwareBlock ruleFile, final byte[] bytes) throws AccessControlException2 {
		try {
			final IDecoder decoder = CoderFactory.getInstance().newDecoder("DER");
			final ArrayList<AccessRecord> rules = new ArrayList();
			final AccessRecord orig = new AccessRecord();
			orig.filters = new ArrayList();
			// A missing or zero-filled conditions file denies access to the AID
			if (bytes == null || bytes.length == 0 || isAllZero(bytes)) {
				orig.aid = ruleFile.aid;
				orig.permission = AccessRecord.Permission.NEVER;
				rules.add(orig);
				this.logRule(orig);
				return rules;
			}
			final ArrayList<Condition> conditions = new ArrayList();
			this.decodeConditions(bytes, decoder, conditions);
			this.buildRules(ruleFile, rules, conditions);
			return rules;
		}
		catch (Exception ex) {
			throwAccessError(ex, AccessControlException2.ErrorCode.READ_AC_CONDITIONS_FILE, "Failed to parse file.");
			return null;
		}
	}

	/**
	 * Reads the rules file and decodes it into one FirmwareBlock per Rule, each naming a
	 * conditions file and a target AID.
	 */
	private static List<FirmwareBlock> readRuleList(final short acRulesFileId, final FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		final byte[] data = fileCache.getFileData(acRulesFileId);
		return parseRuleFiles(data);
	}

	/**
	 * Uses the context's own package, so the hash describes the app that created this manager.
	 */
	private void checkPackageCertificate(Context context) {
		final PackageManager pacManager = context.getPackageManager();
		final String packageName = context.getPackageName();
		try {
			this.computeCertificateHash(pacManager, packageName);
		}
		catch (AccessControlException2 | RuntimeException e) {
			// RuntimeException: a package without a signature (null or empty signatures)
			e.printStackTrace();
			this.illegalCertificate = true;
		}
	}

	/**
	 * Fetches the package's first signature, parses it as an X.509 certificate and stores the
	 * SHA-1 digest of its encoding in certHash. Each checked failure is rethrown as
	 * CALCULATE_CERTIFICATE_HASH. Only signatures[0] is used, so any further signers play no part
	 * in matching.
	 */
	private void computeCertificateHash(final PackageManager pacManager, final String packageName) throws AccessControlException2 {
		PackageInfo packageInfo = null;
		try {
			packageInfo = pacManager.getPackageInfo(packageName, 64);
		}
		catch (PackageManager.NameNotFoundException e) {
			throwAccessError(e, AccessControlException2.ErrorCode.CALCULATE_CERTIFICATE_HASH, "PackageInfo.getPackageInfo failure");
		}
		final byte[] cert = packageInfo.signatures[0].toByteArray();
		final ByteArrayInputStream input = new ByteArrayInputStream(cert);
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		}
		catch (CertificateException e2) {
			throwAccessError(e2, AccessControlException2.ErrorCode.CALCULATE_CERTIFICATE_HASH, "CertificateFactory.getInstance failure");
		}
		X509Certificate c = null;
		try {
			c = (X509Certificate)cf.generateCertificate(input);
		}
		catch (CertificateException e) {
			throwAccessError(e, AccessControlException2.ErrorCode.CALCULATE_CERTIFICATE_HASH, "CertificateFactory.generateCertificate failure");
		}
		MessageDigest md = null;
		// getInstance is tried up to ten times and the first success ends the loop; if all ten
		// fail, md stays null and the error below is thrown.
		for (int i = 0; i < 10; ++i) {
			try {
				md = MessageDigest.getInstance("SHA1");
				break;
			}
			catch (Exception ex) {
			}
		}
		if (md == null) {
			throwAccessError(null, AccessControlException2.ErrorCode.CALCULATE_CERTIFICATE_HASH, "MessageDigest.getInstance('SHA1') failure");
		}
		try {
			this.certHash = md.digest(c.getEncoded());
			// Hex string for the log only: each byte becomes two lowercase digits, with a leading
			// zero for values below 0x10, e.g. 0x0A gives "0a".
			final StringBuffer sb = new StringBuffer();
			for (int j = 0; j < this.certHash.length; ++j) {
				final String s = Integer.toHexString(0xFF & this.certHash[j]);
				if (s.length() == 1) {
					sb.append("0");
				}
				sb.append(s);
			}
			CopniLogger.debug("AccessControl", "Certificate Hash: " + sb.toString());
		}
		catch (CertificateEncodingException e3) {
			throwAccessError(e3, AccessControlException2.ErrorCode.CALCULATE_CERTIFICATE_HASH, "MessageDigest.digest failure");
		}
	}

	/**
	 * Replaces all rules with one record that has no AID and no hash, so only the all-AIDs,
	 * any-certificate search matches it and the given permission applies to every AID. filters is
	 * null, and every caller passes NEVER or ALWAYS, which never read filters.
	 */
	private void replaceRules(final AccessRecord.Permission permission) {
		this.rules.clear();
		final AccessRecord rule = new AccessRecord();
		rule.permission = permission;
		rule.filters = null;
		rule.hash = null;
		rule.aid = null;
		this.rules.add(rule);
	}

	private void logRule(final AccessRecord rule) {
		this.logMessage(String.format("condition.accessPermission = %s; condition.securedElementAppAid = %s; condition.phoneAppHash = %s", rule.permission, HexUtil.bytesToHex(rule.aid), HexUtil.bytesToHex(rule.hash)));
	}

	/**
	 * Replaces rules with the records of every conditions file listed in the rules file that the
	 * AC main file names, in rules-file order. The first lookup only checks that the rules file
	 * exists and isn't empty; readRuleList then reads it again. Records from one conditions file
	 * share the AID of their rule file.
	 */
	private void readRulesAndConditions(final BytePair acMain, FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		final byte[] mainRulesFileData = fileCache.getFileData(HexUtil.normalize(acMain.getSecond()));
		// An absent or empty rules file is an error, which refreshAccessRules turns into a single
		// NEVER rule.
		if (mainRulesFileData == null || mainRulesFileData.length == 0) {
			throwAccessError(null, AccessControlException2.ErrorCode.READ_RULES_AND_CONDITIONS, "Missing AcRules file.");
		}
		final List<FirmwareBlock> ruleList = readRuleList(HexUtil.normalize(acMain.getSecond()), fileCache);
		CopniLogger.logItems(ruleList);
		this.rules.clear();
		for (final FirmwareBlock ruleFile : ruleList) {
			final List<AccessRecord> conditions = this.readConditionsFile(ruleFile, HexUtil.normalize(ruleFile.fileId), fileCache);
			for (final AccessRecord condition : conditions) {
				this.rules.add(condition);
			}
		}
		CopniLogger.logBlocks(this.rules);
	}

	/**
	 * Turns each decoded Condition into a record bound to the rule file's AID. A Condition with
	 * neither access rules nor a certificate grants ALWAYS to any app; a certificate alone grants
	 * ALWAYS to that hash only. With access rules, each APDU rule in turn sets the permission, so
	 * the last one wins, while APDU filters from all of them accumulate in one list. Example:
	 * rules [filter F1, permission true] end as ALWAYS with filters [F1].
	 */
	private void buildRules(FirmwareBlock ruleFile, ArrayList<AccessRecord> rules, ArrayList<Condition> conditions){
		for (final Condition acCondition : conditions) {
			AccessRecord orig=new AccessRecord();
			orig.filters = new ArrayList();
			orig.aid=ruleFile.aid;
			if (acCondition.getAccessRules() == null && acCondition.getCert() == null) {
				orig.permission=AccessRecord.Permission.ALWAYS;
			}
			if (acCondition.isCertPresent()) {
				orig.hash=acCondition.getCert().getValue();
				if(!acCondition.isAccessRulesPresent()){
					orig.permission=AccessRecord.Permission.ALWAYS;
				}
			}
			if (acCondition.isAccessRulesPresent()) {

				for (final AccessRule accessRule : acCondition.getAccessRules().getValue()) {
					if (accessRule.isApduAccessRuleSelected()) {
						final APDUAccessRule apduRule = accessRule.getApduAccessRule();
						if (apduRule.isApduPermissionSelected()) {
							if (apduRule.getApduPermission().getValue()) {
								orig.permission=AccessRecord.Permission.ALWAYS;
								continue;
							}
							orig.permission=AccessRecord.Permission.NEVER;
							continue;
						}
						if (apduRule.isApduFilterSelected()) {
							orig.permission=AccessRecord.Permission.APDU_FILTER;
							for (final APDUFilter apduFilter : apduRule.getApduFilters().getValue()) {
								final byte[] value = apduFilter.getValue();
								orig.filters.add(value);
							}
						}
					}
					else {
						accessRule.isNfcAccessRuleSelected();
					}
				}
			}
			rules.add(orig);
			this.logRule(orig);
			for (final byte[] filter : orig.filters) {
				CopniLogger.debug("AccessControl", String.format("acCondition.apduFilter = %s", HexUtil.bytesToHex(filter)));
			}
		}
	}

	// Skips 0x00/0xFF padding; reset() returns to the stream start, so the consumed prefix is re-read up to the first data byte
	private static void skipZeroPadding(final ByteArrayInputStream in) throws IOException {
		int available;
		byte data;
		do {
			available = in.available();
			if (available == 0) {
				break;
			}
			data = (byte)in.read();
		} while (data == 0 || data == -1);
		// available holds the count that was left just before the first data byte was read, so
		// after reset, skipping length minus that count lands on that byte. Example: 10 bytes,
		// decoder stopped at 6, bytes 6 and 7 are 0x00, byte 8 is data: available ends at 2, reset
		// makes it 10, 8 bytes are skipped, and the next read starts at byte 8. If only padding
		// remains, available ends at 0 and the stream is left at its end.
		in.reset();
		in.read(new byte[in.available() - available]);
	}

	/**
	 * Always throws: it logs the error code and message, prints the inner exception if there is
	 * one and attaches it as the cause. The return statements callers place after it exist only to
	 * satisfy Java's definite-return rule.
	 */
	private static void throwAccessError(final Exception innerException, final AccessControlException2.ErrorCode errorCode, final String message) throws AccessControlException2 {
		if (innerException != null) {
			innerException.printStackTrace();
		}
		final AccessControlException2 ret = new AccessControlException2(errorCode, message);
		CopniLogger.error("AccessControl", String.format("accessRulesFileError = %s; message = %s", errorCode.toString(), message));
		ret.initCause(innerException);
		throw ret;
	}

	private void logMessage(final String msg) {
		CopniLogger.debug("AccessControl", msg);
	}

	/**
	 * An empty array counts as all zero.
	 */
	private static boolean isAllZero(final byte[] data) {
		for (int i = 0; i < data.length; ++i) {
			if (data[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decodes Rule structures back to back until the stream is used up, skipping 0x00/0xFF padding
	 * after each one, so a padded tail ends the loop. The target decides the AID: a specific AID,
	 * anyAid for the default target, or null for the others target, which the search methods treat
	 * as all AIDs. An empty input gives an empty list; any decode failure is rethrown with
	 * READ_AC_MAIN_FILE.
	 */
	private static List<FirmwareBlock> parseRuleFiles(final byte[] bytes) throws AccessControlException2 {
		final List<FirmwareBlock> ruleList = new ArrayList();
		try {
			final IDecoder decoder = CoderFactory.getInstance().newDecoder("DER");
			final ByteArrayInputStream streamRules = new ByteArrayInputStream(bytes);
			if (streamRules.available() <= 0) {
				return ruleList;
			}
			while (true) {
				final Rule acRule = decoder.decode(streamRules, Rule.class);
				final FirmwareBlock ruleFile = new FirmwareBlock();
				ruleFile.fileId = acRule.getConditionsFile().getPath();
				CopniLogger.debug("AccessControl", String.format("acRule.fileId = %s", HexUtil.bytesToHex(ruleFile.fileId)));
				final Target target = acRule.getTarget();
				if (target.isAidSelected()) {
					ruleFile.aid = target.getAid().getAid().getValue();
				}
				else if (target.isDefaultAidSelected()) {
					ruleFile.aid = AccessControlManager.anyAid;
				}
				else if (target.isOthersSelected()) {
					ruleFile.aid = null;
				}
				CopniLogger.debug("AccessControl", String.format("acRule.aid = %s", HexUtil.bytesToHex(ruleFile.aid)));
				CopniLogger.debug("AccessControl", String.format("streamRules.available() = %d", streamRules.available()));
				ruleList.add(ruleFile);
				skipZeroPadding(streamRules);
				if (streamRules.available() <= 0) {
					return ruleList;
				}
			}
		}
		catch (Exception ex) {
			throwAccessError(ex, AccessControlException2.ErrorCode.READ_AC_MAIN_FILE, "Failed parsing the file.");
			return ruleList;
		}
	}

	/**
	 * Decodes Condition structures until the stream is empty; the padding after each one is
	 * skipped so that trailing fill doesn't start another decode.
	 */
	private void decodeConditions(final byte[] bytes, final IDecoder decoder, final ArrayList<Condition> conditions)
			throws Exception, IOException {
		final ByteArrayInputStream streamConditions = new ByteArrayInputStream(bytes);
		while (streamConditions.available() > 0) {
			final Condition acCondition = decoder.decode(streamConditions, Condition.class);
			conditions.add(acCondition);
			skipZeroPadding(streamConditions);
		}
	}

	/**
	 * Starts a new thread running BackgroundTask on each call.
	 */
	public static void startBackgroundTask() {
		(new Thread(new BackgroundTask())).start();
	}

	/**
	 * Decodes the AC main file into a pair: the first element is the refresh tag, the second is
	 * the rules file path. Decode failures are rethrown as READ_AC_MAIN_FILE.
	 */
	private static BytePair parseAcMain(final byte[] fileData) throws AccessControlException2 {

		try {
			final IDecoder decoder = CoderFactory.getInstance().newDecoder("DER");
			final AccessControlMainFile acMain = decoder.decode(new ByteArrayInputStream(fileData), AccessControlMainFile.class);
			final BytePair pair = new BytePair(acMain.getRefreshTag(), acMain.getRulesFile().getPath());
			CopniLogger.debug("AccessControl", String.format("refreshValue = %s", HexUtil.bytesToHex(pair.getFirst())));
			return pair;
		}
		catch (Exception ex) {
			throwAccessError(ex, AccessControlException2.ErrorCode.READ_AC_MAIN_FILE, "Failed parsing the file.");
			return null;
		}
	}

	/**
	 * Entry point for each command. When the device was reset or the command is a SELECT by AID,
	 * it takes the AID from the command and lets the pkcs15Aid and ARF AIDs through at once.
	 * Otherwise it lets refreshAccessRules update the rules and resolves currentRule for that AID.
	 * The command is then judged by isAccessAllowed, and a denied SELECT by AID resets the
	 * connection.
	 */
	public AccessResult checkAccess(final byte[] command){
		final AccessResult AccessCommunicationProblem = AccessResult.AccessDenied;
		CopniLogger.debug("AccessControl", "checkAccess() starts");
		if (this.illegalCertificate) {
			CopniLogger.debug("AccessControl", "Check Access: illegalCertificate==true - DEBY access");
			return AccessCommunicationProblem;
		}
		AccessResult accessAllowed = AccessResult.AccessAllowed;
		try {
			CopniLogger.debug("AccessControl",String.format("APDU to check whether access is allowed = %s", HexUtil.bytesToHex(command)));
			final boolean isRefreshRequired = this.shouldRefresh(command);
			if (isRefreshRequired) {
				byte currentSelectedAidLength = 0;
				// Lc at index 4 gives the AID length and the AID follows from index 5. Example: 00
				// A4 04 00 08 followed by eight bytes copies bytes 5 to 12. Lc is a signed byte,
				// so values of 0x80 and above are negative, the array allocation throws, and the
				// catch below denies; a command that isn't a SELECT leaves the length at 0.
				if (this.isSelectByAidApdu(command)) {
					currentSelectedAidLength = command[4];
				}
				final byte[] currentSelectedAid = new byte[currentSelectedAidLength];
				if (currentSelectedAidLength > 0) {
					System.arraycopy(command, 5, currentSelectedAid, 0, currentSelectedAidLength);
				}
				// Selecting the pkcs15Aid applet skips the rule lookup and clears deviceWasReset,
				// so the commands that follow skip the refresh until the next SELECT.
				if (Arrays.equals(currentSelectedAid, AccessControlManager.pkcs15Aid)) {
					this.selectedAid = currentSelectedAid;
					this.deviceWasReset = false;
					return AccessResult.AccessAllowed;
				}
				if (Arrays.equals(currentSelectedAid, AccessControlManager.arfShortAid)) {
					this.selectedAid = currentSelectedAid;
					this.deviceWasReset = false;
					this.arfSelected = true;
					return AccessResult.AccessAllowed;
				}
				if (Arrays.equals(currentSelectedAid, AccessControlManager.arfAid)) {
					this.selectedAid = currentSelectedAid;
					this.deviceWasReset = false;
					this.arfSelected = true;
					return AccessResult.AccessAllowed;
				}
				// A refresh without an AID, such as the first command after a reset when it isn't
				// a SELECT, is resolved as anyAid and so matches default-target rules.
				byte[] aid1 = currentSelectedAid;
				if (currentSelectedAidLength == 0) {
					aid1 = AccessControlManager.anyAid;
				}
				this.arfSelected = false;
				if (aid1.length > 0) {
					CopniLogger.debug("AccessControl","aid1 = "+HexUtil.bytesToHex(aid1));
				}
				CopniLogger.debug("AccessControl", String.format("isRefreshRequired = %b", isRefreshRequired));
				if (!this.refreshAttempted && isRefreshRequired) {
					this.refreshAccessRules(command);
				}
				this.currentRule = this.resolveRules(this.getRelevantConditions(aid1));
				this.selectedAid = aid1;
			}
			accessAllowed = this.isAccessAllowed(command, isRefreshRequired);
			if (accessAllowed == AccessCommunicationProblem && this.isSelectByAidApdu(command)) {
				this.connection.reset();
			}
		} catch (CopniCommunicationException ex) {
			ex.printStackTrace();
			CopniLogger.error("AccessControl", ex.getMessage());
			return AccessResult.No_Communication;
		} catch (Exception ex2) {
			ex2.printStackTrace();
			CopniLogger.error("AccessControl", ex2.toString());
			accessAllowed = AccessCommunicationProblem;
		} finally {
			CopniLogger.debug("AccessControl", String.format("accessAllowed = %s", accessAllowed));
		}

		return accessAllowed;
	}

	/**
	 * Makes the next checkAccess refresh even for commands that aren't a SELECT, and lets
	 * checkRefreshTag query the card again.
	 */
	public void onDevicePluggedIn() {
		this.deviceWasReset = true;
		CopniLogger.debug("AccessControl", "deviceWasPluggedIn - deviceWasReset = true");
	}

	/**
	 * With an empty stored tag, any non-empty tag found in the FCI counts as a change, and the
	 * 8-byte comparison path in checkRefreshTag is skipped.
	 */
	public void clearRefreshTag() {
		this.refreshTag = new byte[0];
	}

	/**
	 * Extracts only the refresh tag from AC main file data; a decode failure gives an empty array,
	 * which checkRefreshTag treats as no change.
	 */
	byte[] parseRefreshTag(final byte[] fileData) {
		try {
			final IDecoder decoder = CoderFactory.getInstance().newDecoder("DER");
			final AccessControlMainFile data = decoder.decode(new ByteArrayInputStream(fileData), AccessControlMainFile.class);
			return data.getRefreshTag();
		}
		catch (Exception ex) {
			CopniLogger.verbose("AccessControl", "Failed parsing acMain file for geting the refresg tag.");
			return new byte[0];
		}
	}

	/**
	 * Outcome of checkRefreshTag that refreshAccessRules acts on: SHOULD_READ re-reads the files,
	 * NO_CHANGE keeps the rules, NO_PKCS15_FILES allows everything.
	 */
	enum RefreshState {
		UNSPECIFIED, SHOULD_READ, NO_CHANGE, NO_PKCS15_FILES
	}

	/**
	 * Decides whether the rules must be re-read; it only queries the card after a device reset. It
	 * selects the pkcs15Aid applet, and a missing applet means there are no rules. An FCI longer
	 * than two bytes is parsed for a refresh tag and compared with the stored one; otherwise a
	 * stored 8-byte tag is checked against the AC main file read again through acMainReference.
	 * Any case it can't decide, including any exception, gives SHOULD_READ. The finally block
	 * clears deviceWasReset on every exit, so later calls return NO_CHANGE until
	 * onDevicePluggedIn.
	 */
	RefreshState checkRefreshTag() throws AccessControlException2, CopniCommunicationException {
		if (!this.deviceWasReset) {
			return RefreshState.NO_CHANGE;
		}
		boolean isCommError = false;
		try {
			CopniLogger.debug("AccessControl", String.format("checkRefreshTag - deviceWasReset = %b", this.deviceWasReset));
			final SelectResponse response = this.selectApplet();
			if (!response.found) {
				CopniLogger.verbose("AccessControl", "Access Control applet not exist");
				this.deviceWasReset = false;
				// Rules are emptied here; refreshAccessRules then installs a single ALWAYS rule
				// for NO_PKCS15_FILES.
				this.rules.clear();
				this.selectedAid = AccessControlManager.anyAid;
				this.refreshTag = new byte[0];
				return RefreshState.NO_PKCS15_FILES;
			}
			// An FCI of two bytes or fewer carries no tag to check, so the stored tag decides
			// below.
			if (response.fci.length > 2) {
				final byte[] currentTag = this.parseRefreshTag(response.fci);
				CopniLogger.debug("AccessControl", "Refresh Tag = " + HexUtil.bytesToHex(currentTag));
				CopniLogger.debug("AccessControl", "Refresh Tag = " + HexUtil.bytesToHex(this.refreshTag));
				if (currentTag.length > 0 && !Arrays.equals(currentTag, this.refreshTag)) {
					CopniLogger.debug("AccessControl", String.format("currentTag = %s refreshTag = %s", HexUtil.bytesToHex(currentTag), HexUtil.bytesToHex(this.refreshTag)));
					this.refreshTag = currentTag;
					this.deviceWasReset = true;
					this.rules.clear();
					this.selectedAid = AccessControlManager.anyAid;
					// The stored tag is left empty; readPkcs15Files stores the tag from the AC
					// main file once it has read it.
					this.refreshTag = new byte[0];
					return RefreshState.SHOULD_READ;
				}
				this.deviceWasReset = false;
				return RefreshState.NO_CHANGE;
			}
			if (this.refreshTag != null && this.refreshTag.length == 8) {
				if (this.acMainReference == null) {
					return RefreshState.SHOULD_READ;
				}
				if (!FileSystemUtil.selectFile(this.acMainReference, true, this.connection).found) {
					return RefreshState.SHOULD_READ;
				}
				final BytePair acMain = this.readAcMainFromCard();
				if (!Arrays.equals(acMain.getFirst(), this.refreshTag)) {
					// The new tag is copied into the existing 8-byte array so the next comparison
					// uses it.
					System.arraycopy(acMain.getFirst(), 0, this.refreshTag, 0, this.refreshTag.length);
					return RefreshState.SHOULD_READ;
				}
				this.deviceWasReset = false;
				return RefreshState.NO_CHANGE;
			}
			return RefreshState.SHOULD_READ;
		}
		catch (Exception ex) {
			isCommError = true;
			return RefreshState.SHOULD_READ;
		}
		finally {
			CopniLogger.debug("AccessControl", String.format("isCommError = %b", isCommError));
			this.deviceWasReset = false;
		}
	}

	/**
	 * Selects pkcs15Aid by AID; checkRefreshTag parses the FCI in the response.
	 */
	private SelectResponse selectApplet() throws CopniCommunicationException {
		return FileSystemUtil.selectFile(AccessControlManager.pkcs15Aid, false, this.connection);
	}

	/**
	 * Reads the currently selected file, which checkRefreshTag selected through acMainReference
	 * just before, and decodes it as the AC main file.
	 */
	private BytePair readAcMainFromCard() throws AccessControlException2, CopniCommunicationException {
		final byte[] fileData = FileSystemUtil.readBinary(this.connection);
		final BytePair acMain = parseAcMain(fileData);
		return acMain;
	}

	/**
	 * Reads the whole chain: the ODF gives the DODF reference, the DODF gives acMainReference, the
	 * AC main file gives the refresh tag and the rules file, and the rules file lists the
	 * conditions files. All reads go through one FileCache filled up front. A missing or
	 * unreadable ODF or DODF denies every AID; later failures are thrown to refreshAccessRules.
	 */
	private void readPkcs15Files() throws CopniCommunicationException, AccessControlException2 {
		CopniLogger.debug("AccessControl","readPkcs15Files() starts");

		FileCache fileCache = createCardFile();

		byte[] ba=null;
		CopniLogger.debug("AccessControl","readOdfFile");
		try {
			ba = readOdfFile(fileCache);
			CopniLogger.debug("AccessControl",String.format("dodfReference = %s", HexUtil.bytesToHex(ba)));
			this.acMainReference = readDodfReference(ba, fileCache);
			CopniLogger.debug("AccessControl",String.format("acMainReference = %s", HexUtil.bytesToHex(this.acMainReference)));
		}
		catch (Exception ex) {
			CopniLogger.debug("AccessControl",("ODF or DODF missing or not ARF complient. error - " + ex.getMessage()));
			this.replaceRules(AccessRecord.Permission.NEVER);
			return;
		}

		final BytePair acMain = readAcMain(this.acMainReference, fileCache);
		CopniLogger.debug("AccessControl",String.format("acRulesReference = %s", HexUtil.bytesToHex(acMain.getSecond())));
		this.refreshTag = acMain.getFirst();
		this.readRulesAndConditions(acMain, fileCache);
		this.deviceWasReset = false;
	}

	/**
	 * Runs checkRefreshTag and applies its outcome to rules. Rule-file errors from any step become
	 * a single NEVER rule for all AIDs, while communication errors propagate to checkAccess. For
	 * any command other than a SELECT by AID, the connection is reset after the rules have been
	 * handled.
	 */
	private void refreshAccessRules(byte[] command) throws CopniCommunicationException {
		CopniLogger.debug("AccessControl","getAccessRulesFiles() starts");
		try {
			final RefreshState refreshState = this.checkRefreshTag();
			switch (refreshState) {
			case SHOULD_READ: {
				this.readPkcs15Files();
				break;
			}
			case NO_CHANGE: {
				break;
			}
			case NO_PKCS15_FILES: {
				this.replaceRules(AccessRecord.Permission.ALWAYS);
				break;
			}
			default: {
				CopniLogger.error("AccessControl","getAccessRulesFiles(): illegal state: checkRefreshTag() returned " + refreshState.toString());
				break;
			}
			}
			if (!this.isSelectByAidApdu(command)) {
				this.connection.reset();
			}
		}
		catch (AccessControlException2 accessControlExcpetion) {
			accessControlExcpetion.printStackTrace();
			this.replaceRules(AccessRecord.Permission.NEVER);
		}
	}


	/**
	 * readAllFiles runs before the cache is returned, ahead of every getFileData call that
	 * readPkcs15Files makes on it.
	 */
	FileCache createCardFile() throws CopniCommunicationException {
		FileCache fileCache = new FileCache(connection);
		fileCache.readAllFiles();
		return fileCache;
	}

	/**
	 * Picks the records for an AID in falling order of precision and stops at the first step that
	 * yields any: A is a specific AID and this certificate, A1 a specific AID bound to another
	 * certificate, B a specific AID for any certificate, C all AIDs and this certificate, C1 all
	 * AIDs bound to another certificate, D all AIDs for any certificate; if none match, a single
	 * NEVER record is used. The result is never empty.
	 */
	private List<AccessRecord> getRelevantConditions(byte[] aid) {
		List<AccessRecord> conditions = new ArrayList<>();
		CopniLogger.debug("AccessControl",String.format("Entered getRelevantConditions() with SE Aid = %s; Certificate Hash = %s", HexUtil.bytesToHex(aid), HexUtil.bytesToHex(certHash)));

		this.searchSpecificAidSpecificDevice(aid,conditions);
		if (conditions.size() > 0) {
			this.logMessage("getRelevantConditions() returns on option A: matching AID and Cert");
			this.logRules(conditions);
		} else {
			// Step A found nothing, so any hash on a record for this AID belongs to another
			// certificate. Example: records {X, H1, ALWAYS} and {X, no hash, ALWAYS}, app hash H2,
			// AID X: A is empty, A1 sees H1 and returns NEVER, so the second record is never
			// reached.
			final AccessRecord mismatch = this.searchSpecificAidOtherDevice(aid);
			if (mismatch != null) {
				conditions.add(mismatch);
				this.logMessage("getRelevantConditions() returns on option A1: matching AID and non-matching Certonly");
				this.logRules(conditions);
			} else {
				this.searchSpecificAidAnyDevice(aid,conditions);
				if (conditions.size() > 0) {
					this.logMessage("getRelevantConditions() returns on option B: matching AID only");
					this.logRules(conditions);
				} else {
					this.searchAllAidsSpecificDevice(conditions);
					if (conditions.size() > 0) {
						this.logMessage("getRelevantConditions() returns on option C: matching Cert only");
						this.logRules(conditions);
					} else {
						// Likewise, step C found nothing, so an all-AIDs record with a hash is
						// bound to another certificate.
						final AccessRecord mismatch2 = this.searchAllAidsOtherDevices();
						if (mismatch2 != null) {
							conditions.add(mismatch2);
							this.logMessage("getRelevantConditions() returns on option C1: non-matching Cert only");
							this.logRules(conditions);
						} else {
							this.searchAllAidsAnyDevice(conditions);
							if (conditions.size() > 0) {
								this.logMessage("getRelevantConditions() returns on option D: rule for all AIDs and all Certs");
								this.logRules(conditions);
							} else {
								this.logMessage("getRelevantConditions() returns - no mathing condition found");
								this.handleNoRuleFound(conditions);
							}
						}
					}
				}
			}
		}
		return conditions;
	}

	/**
	 * Denies when nothing matched, with one NEVER record that has no AID and no hash.
	 */
	private void handleNoRuleFound(List<AccessRecord> conditions) {
		CopniLogger.debug("AccessControl","Entered handleNoRuleFound - making accessPermission = NEVER");
		AccessRecord rule = new AccessRecord();
		rule.aid = null;
		rule.permission = AccessRecord.Permission.NEVER;
		rule.hash = null;
		conditions.add(rule);
	}

	/**
	 * Commands that aren't a SELECT, once the reset has been handled, reuse currentRule without
	 * touching the card.
	 */
	private boolean shouldRefresh(byte[] apdu) {
		if (deviceWasReset) {
			return true;
		}

		return isSelectByAidApdu(apdu);
	}

	/**
	 * Checks the instruction byte at index 1 and P1 at index 2; requiring five bytes also lets
	 * checkAccess read the length at index 4.
	 */
	private boolean isSelectByAidApdu(final byte[] apduBuf) {
		return apduBuf != null && apduBuf.length >= 5 && apduBuf[1] == (byte)164 && apduBuf[2] == 4;
	}

	/**
	 * Reads the ODF from its fixed file id in the cache and returns the path of its data-objects
	 * entry, which names the DODF. Any failure becomes READ_ODF_FILE.
	 */
	private static byte[] readOdfFile(FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		CopniLogger.debug("AccessControl","readOdfFile() starts");
		try {
			final IDecoder decoder = CoderFactory.getInstance().newDecoder("DER");
			final byte[] fileData = fileCache.getFileData((short) 0x5031);
			return decoder.decode(new ByteArrayInputStream(fileData), ODF.class).getValue().getDataObjects().getPath().getPath();

		}
		catch (Exception ex) {
			throwAccessError(ex, AccessControlException2.ErrorCode.READ_ODF_FILE, "Problem with parsing TLV in file.");
			return null;
		}
	}

	/**
	 * Returns two bytes from the DODF: its second byte, read unsigned, gives an offset L, and the
	 * bytes at L and L+1 form the AC main file reference. Example: ba[1] = 0x06 gives pos 8 and
	 * copies ba[6] and ba[7]. A DODF reference shorter than two bytes is rejected with
	 * READ_DODF_FILE.
	 */
	private static byte[] readDodfReference(final byte[] dodfReference, FileCache fileCache) throws AccessControlException2, CopniCommunicationException {
		CopniLogger.debug("AccessControl",String.format("is dodfReference null = %b", dodfReference == null));
		if (dodfReference.length < 2) {
			throwAccessError(null, AccessControlException2.ErrorCode.READ_DODF_FILE, "Illegal file length");
		}
		CopniLogger.debug("AccessControl",String.format("dodfReference.length = %d", dodfReference.length));
		final byte[] ba = fileCache.getFileData(HexUtil.normalize(dodfReference));
		CopniLogger.debug("AccessControl",String.format(" ba = = %s", HexUtil.bytesToHex(ba)));
		final byte[] fileRef = new byte[2];
		final int pos = (0xFF & ba[1]) + 2;
		CopniLogger.debug("AccessControl",String.format("pos = %d", pos));
		System.arraycopy(ba, pos - 2, fileRef, 0, 2);
		CopniLogger.debug("AccessControl",String.format(" fileRef = = %s", HexUtil.bytesToHex(fileRef)));
		return fileRef;
	}

	private void logRules(List<AccessRecord> conditions) {
		for (AccessRecord rule : conditions) {
			this.logRule(rule);
		}
	}

	/**
	 * Step D adds every record with no AID and a null or empty hash, so several may be returned
	 * and then merged by resolveRules.
	 */
	private void searchAllAidsAnyDevice(final List<AccessRecord> conditions) {
		CopniLogger.debug("AccessControl","Entered searchRule_AllAids_AllDevices()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (rule.aid == null) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid does not exist.");
				if (rule.hash == null || rule.hash.length == 0) {
					conditions.add(rule);
					CopniLogger.debug("AccessControl","condition.phoneAppHash does not exist.");
					continue;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash does exist.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid does exist.");
			}
		}
	}

	/**
	 * Step A1 returns a fresh NEVER record for the first record with this AID that carries a hash.
	 * It doesn't compare the hash, relying on step A having found no match.
	 */
	private AccessRecord searchSpecificAidOtherDevice(final byte[] aid) {
		CopniLogger.debug("AccessControl","Entered searchRule_SpecificAid_NonMatchingDevice()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (Arrays.equals(rule.aid, aid)) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values equal.");
				if (rule.hash != null && rule.hash.length > 0) {
					CopniLogger.debug("AccessControl","condition.phoneAppHash exists and doesn't match certificate hash.");
					final AccessRecord mismatch = new AccessRecord();
					mismatch.aid = rule.aid;
					mismatch.permission = AccessRecord.Permission.NEVER;
					mismatch.hash = null;
					return mismatch;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash does not exist.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values not equal.");
			}
		}
		return null;
	}

	/**
	 * Step B adds every record for this AID that has a null or empty hash.
	 */
	private void searchSpecificAidAnyDevice(final byte[] aid, final List<AccessRecord> conditions) {
		CopniLogger.debug("AccessControl","Entered searchRule_SpecificAid_AllDevices()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (Arrays.equals(rule.aid, aid)) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values equal.");
				if (rule.hash == null || rule.hash.length == 0) {
					conditions.add(rule);
					CopniLogger.debug("AccessControl","condition.phoneAppHash does not exist.");
					continue;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash exists.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values not equal.");
			}
		}
	}

	/**
	 * Step C1 works like A1 for records with no AID, relying on step C having found no match.
	 */
	private AccessRecord searchAllAidsOtherDevices() {
		CopniLogger.debug("AccessControl","Entered searchRule_AllAids_NonMatchingDevices()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (rule.aid == null) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid does not exist.");
				if (rule.hash != null && rule.hash.length > 0) {
					CopniLogger.debug("AccessControl","condition.phoneAppHash exists and doesn't match certificate hash.");
					final AccessRecord mismatch = new AccessRecord();
					mismatch.aid = rule.aid;
					mismatch.permission = AccessRecord.Permission.NEVER;
					mismatch.hash = null;
					return mismatch;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash does not exist.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid exists.");
			}
		}
		return null;
	}

	/**
	 * Step A adds every record whose AID and hash equal aid and certHash byte for byte; while
	 * certHash is set, records without a hash never match.
	 */
	private void searchSpecificAidSpecificDevice(final byte[] aid, final List<AccessRecord> conditions) {
		CopniLogger.debug("AccessControl","Entered searchRule_SpecificAid_SpecificDevice()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (Arrays.equals(rule.aid, aid)) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values equal.");
				if (Arrays.equals(rule.hash, this.certHash)) {
					conditions.add(rule);
					CopniLogger.debug("AccessControl","condition.phoneAppHash, certHash:  Element values equal.");
					continue;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash, certHash:  Element values not equal.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid, aid: Element values not equal.");
			}
		}
	}

	/**
	 * Step C adds every record with no AID whose hash equals certHash.
	 */
	private void searchAllAidsSpecificDevice(final List<AccessRecord> conditions) {
		CopniLogger.debug("AccessControl","Entered searchRule_AllAids_SpecificDevice()");
		for (final AccessRecord rule : this.rules) {
			this.logRule(rule);
			if (rule.aid == null) {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid does not exist.");
				if (Arrays.equals(rule.hash, this.certHash)) {
					conditions.add(rule);
					CopniLogger.debug("AccessControl","condition.phoneAppHash, certHash: Element values equal.");
					continue;
				}
				CopniLogger.debug("AccessControl","condition.phoneAppHash, certHash: Element values not equal.");
			}
			else {
				CopniLogger.debug("AccessControl","condition.securedElementAppAid exists.");
			}
		}
	}

	// The 8-byte filter is a 4-byte header value followed by a 4-byte mask
	private boolean isApduAllowed(final byte[] apduFilter, final byte[] apdu) throws AccessControlException2 {
		CopniLogger.debug("AccessControl",String.format("Entered isApduAllowed with apduFilter = %s; apdu = %s", HexUtil.bytesToHex(apduFilter), HexUtil.bytesToHex(apdu)));
		// Filters must be exactly 8 bytes and commands at least 4; either violation throws, and
		// checkAccess turns that into a denial.
		if (apduFilter == null || apduFilter.length != 8) {
			throwAccessError(null, AccessControlException2.ErrorCode.IS_APDU_ALLOWED, "Illegal APDU Filter length from condition.");
		}
		if (apdu == null || apdu.length < 4) {
			throwAccessError(null, AccessControlException2.ErrorCode.IS_APDU_ALLOWED, "Illegal APDU length from command.");
		}
		final byte[] value = new byte[4];
		final byte[] mask = new byte[4];
		System.arraycopy(apduFilter, 0, value, 0, 4);
		System.arraycopy(apduFilter, 4, mask, 0, 4);
		// Compares the first four command bytes with the value only in the bits the mask selects.
		// Example: value 00 A4 04 00, mask FF FF FF 00 and command 00 A4 04 0C: only byte 3
		// differs, 0x0C AND 0x00 is 0, so the command passes.
		for (int i = 0; i < 4; ++i) {
			if (((value[i] ^ apdu[i]) & mask[i]) != 0x0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Result of checkAccess; No_Communication comes only from a communication exception there.
	 */
	public enum AccessResult
	{
		No_Communication,
		AccessAllowed,
		AccessDenied
	}
}
