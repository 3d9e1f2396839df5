/*
 * For one license definition, gathers its licenses and sums their usage counts per license id into
 * an allowance table. canAddProbe and validateCurrentUsage compare that allowance with counts from
 * collectUsage and collectNewUsage, which return empty maps here and which a subclass can
 * override. Both then store the results through LicenseKeyUsageInfo.saveUsage. In probe mode, a
 * definition valid for probes also re-validates on each dayChanged event. errorMessage is reset by
 * validateCurrentUsage and checkUsageExceeded and then set by whichever check fails.
 */
package unnamed;

import com.cs.core.AppProperties;
import com.cs.core.i18n.AppMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseUsageCollector {
	private LicenseDefinition probe;
	private List<License> licenses;
	// LicenseId --> Usage
	private Map<String, Long> usageByLicenseId;
	private String errorMessage = "";
	
	/**
	 * The listener is added only in probe mode and only for a definition valid for probes; each
	 * such instance adds its own listener.
	 */
	protected LicenseUsageCollector(LicenseDefinition probe) {
		this.probe = probe;
		licenses = new ArrayList<License>();
		usageByLicenseId = new HashMap<>();
		
		if (probe != null && AppProperties.getAppMode().equals("probe")) {
			if (this.probe.isValidForProbe()) {
				// register only for valid license
				registerDayChangeListener();
			}
		}
	}
	
	/**
	 * A license already in the list, by List.contains, is rejected with false. Counts for a
	 * repeated id add up, e.g. two licenses with id L1 and counts 5 and 3 give an allowance of 8.
	 */
	protected boolean addLicense(License license) {
		if (licenses.contains(license))
			return false;
		
		licenses.add(license);
		
		// Add the usage
		Long usage = usageByLicenseId.get(license.getId());
		if (usage != null) {
			usageByLicenseId.put(license.getId(), usage + license.getUsageCount());
		} else {
			usageByLicenseId.put(license.getId(), new Long(license.getUsageCount()));
		}
		
		return true;
	}
	
	/*
	 * Returns the current usage against each licenseId; empty by default.
	 */
	public Map<String, Long> collectUsage(Map<String, Long> probeUsage) {
		// probeUsage is an out-parameter: whatever an override puts in it is merged into the saved
		// usage by canAddProbe and validateCurrentUsage.
		return new HashMap<String, Long>();
	}
	
	/*
	 * Returns the usage of new probes in the given configuration against each licenseId; empty by default.
	 */
	public Map<String, Long> collectNewUsage(Map<String, Object> configuration, Map<String, Long> probeUsage) {
		return new HashMap<String, Long>();
	}
	
	/**
	 * Returns the usage key for the given license id; empty by default.
	 * @param licId	
	 * @return
	 */
	protected String getUsageKey(String licId) {
		return "";
	}
	
	/**
	 * Returns usage details of each license, keyed by license key.
	 * @return 
	 */
	public Map<String, LicenseKeyDisplayInfo> getLicenseUsages() {
		Map <String, LicenseKeyDisplayInfo> usageDetail = new HashMap<String, LicenseKeyDisplayInfo>();
		for( License license : licenses ) {
			// Passes the summed allowance for the id and the count stored under that id in the
			// usage file. Entries are keyed by license key, so two licenses sharing a key keep
			// only the last.
			LicenseKeyDisplayInfo ldInfo = new LicenseKeyDisplayInfo(probe.getDisplayName(), getUsageKey(license.getId()), usageByLicenseId.get(license.getId()), LicenseKeyUsageInfo.getLicenseLimit(license.getId()), license.getLicenseKey(), license.getLicenseMetric(), license.getUsageCount());
			usageDetail.put(license.getLicenseKey(), ldInfo);
		}
		return usageDetail;
	}
	
	/*
	 * Returns true if new probe can be added successfully, otherwise false
	 */
	public boolean canAddProbe(Map<String, Object> newConfig) {
		// Without key-based licensing every probe is accepted and nothing is saved.
		if (! LicenseKeyManager.isKeyBasedLicense()) {
			// Legacy licensing
			return true;
		}
		
		// <licenseId, newUsage>
		Map<String, Long> updatedUsageAgainstLicense = new HashMap<>();
		
		// <licenseId, usage against that licenseId>
		HashMap<String, Long> licenseUsageDetailSaved = new HashMap<String, Long>(); 
		// <licenseId, usage of the new probes>
		HashMap<String, Long> newUsageDetail = new HashMap<String, Long>(); 
		
		// current usage count against each licenseId
        Map<String, Long> licenseUsage = collectUsage(licenseUsageDetailSaved); 
        
        Map<String, Long> newProbeLicenseUsage =  collectNewUsage(newConfig, newUsageDetail);
        
        // Returns false at the first id with no license or with too much usage, before anything is
        // saved. E.g. with an allowance of 10 and 7 in use, adding 3 gives 10 and passes, while
        // adding 4 gives 11 and fails.
        for (String licenseId : newProbeLicenseUsage.keySet()) {
            Long licensedUsage = usageByLicenseId.get(licenseId);
            if (licensedUsage == null) {
            	logEvent(LogLevel.error, "validateLicense", "License not found for Probe " + probe.getDisplayName() + " which user is trying to add.");
            	return false;
            }
            
            // New Usage
            Long currentLicenseUsage = licenseUsage.get(licenseId) == null ? 0 : licenseUsage.get(licenseId);
            long updatedUsage = newProbeLicenseUsage.get(licenseId) + currentLicenseUsage;
            // Check for exceeded License Usage
            if (updatedUsage > licensedUsage) {
                logEvent(LogLevel.error, "validateLicense", "License usage will get exceed if user add new probe of type [" + probe.getDisplayName() + "].");
                return false;
            }
            updatedUsageAgainstLicense.put(licenseId, updatedUsage);
        }
        
        // Later putAll calls overwrite earlier ones for the same key. New per-probe details
        // therefore win over saved details, which win over the computed totals.
        updatedUsageAgainstLicense.putAll(licenseUsageDetailSaved);
        // Add usage details of the new probes
        updatedUsageAgainstLicense.putAll(newUsageDetail);
        
        // Set updated usage
        LicenseKeyUsageInfo.saveUsage(updatedUsageAgainstLicense);
        
		// Returns true even if the save failed, since saveUsage only logs its errors.
		return true;	
	}
	

	public boolean validateCurrentUsage() {
		Map<String, Long> updatedUsageAgainstLicense = new HashMap<String, Long>();
        HashMap<String, Long> licenseUsageDetailSaved = new HashMap<String, Long>();
        //<licenseID,COUNT>
        Map<String, Long> usageAgainstLicenseId = collectUsage(licenseUsageDetailSaved);
        boolean result = true;
        errorMessage = "";
        // Checks every id without stopping. result is false if any id fails, and errorMessage
        // keeps the text for the last exceeded id.
        for (String licenseId : usageAgainstLicenseId.keySet()) {
            Long licensedUsage = usageByLicenseId.get(licenseId);
            if (licensedUsage == null ) {
                logEvent(LogLevel.error, "validateCurrentUsage", "No license found for already existing probe type: [" + probe.getDisplayName() + "].");
                result = false;
            }
            long usage = usageAgainstLicenseId.get(licenseId);
            if (licensedUsage != null && usage > licensedUsage) {
                logEvent(LogLevel.error, "validateCurrentUsage", "License usage exceeded for probe: [" + probe.getDisplayName() + "].");
                // Fills the message with the display name, the allowance and the current count.
                errorMessage =  AppMessages.get("PADUR_LICENSE_USAGE_EXCEEDED_FOR_<COL>_%S_PROBE._LICENSED_LIMIT_<COL>_%S,_LICENSE_USED_<COL>_%S._REQUEST_FOR_A_NEW_LICENSE", probe.getDisplayName(), licensedUsage, usage);
            	result = false;
            }
            updatedUsageAgainstLicense.put(licenseId, usage);
        }
        // Usage is saved even when validation fails.
        updatedUsageAgainstLicense.putAll(licenseUsageDetailSaved);
        LicenseKeyUsageInfo.saveUsage(updatedUsageAgainstLicense);
        return result;
	}
	
	private void registerDayChangeListener() {
		// Each day change re-runs validateCurrentUsage, which also rewrites the usage file.
		EventManager.addListener("dayChanged", new EventListener(){
				@Override
				public void onEvent(Event evt) {
					validateCurrentUsage();
				}
			});

	}
	
	public boolean isIdSupported(String licId) {
		if (AppUtil.isEmpty(licId)) {
			logEvent(LogLevel.error, "isIdSupported", "License id is found as null.");
			return false;
		}
		// A substring test, so any id containing probe.getId() passes this step.
		if (! licId.contains(probe.getId()))
			return false;
		if (AppProperties.getAppMode().equals("probe"))
			return probe.isValidForProbe();
		else if (AppProperties.getAppMode().equals("server"))
			return probe.isValidForServer();
		
		// Modes other than probe and server always give false.
		return false;
	}

	public List<License> getLicenses() {
		// Returns the internal list itself, not a copy, so a caller's changes affect this
		// collector.
		return licenses;
	}

	public String getProbeType() {
		return this.probe.getType();
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void checkUsageExceeded() {
		errorMessage = "";
		// errorMessage becomes the display name at the first id whose allowance is below the count
		// stored under that id, e.g. an allowance of 5 with 6 stored. HashMap iteration order
		// decides which id is checked first.
		for(String licenseId : usageByLicenseId.keySet()){
			Long currentLicenseUsage = usageByLicenseId.get(licenseId);
			Long licensedUsage = LicenseKeyUsageInfo.getLicenseLimit(licenseId);
			if(licensedUsage!= null && currentLicenseUsage < licensedUsage){
				errorMessage = probe.getDisplayName();
				break;
			}
		}
	}
	
	/**
	 * Same log format as LicenseKeyUsageInfo.logEvent, but with this class's name.
	 */
	protected static void logEvent(LogLevel level, String methodName, String message) {
		AppLogger.log(LogCategory.util, level, "[LicenseUsageCollector]" + " [%s] %s", methodName, message);
	}
}
