/*
 * Lists a remote repository's branches, or clones one branch, commits a new file to it and pushes,
 * all through JGit. main picks the path by argument count alone: one or three arguments print the
 * sorted branch list, six run AddFile, and any other count does nothing. fetchGitBranches returns
 * an empty list when the remote call fails with a GitAPIException. AddFile needs ./repo empty or
 * absent, and it leaves the clone there afterwards.
 */
package com.ze.mygit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class TestWithJgit {
	
	public static void main(String[] args) throws GitAPIException, FileNotFoundException, IOException, URISyntaxException {
		
		List<String> branches = null;
		if (args.length == 1) {
			// Empty user and token still build a credentials provider; the list prints only when
			// it is non-empty.
			branches = fetchGitBranches(args[0], "", ""); 
			if (branches.size() > 0) {
				System.out.println("\n\nBranch List\n----------------------------");
				branches.forEach(branch -> System.out.println(branch));
				System.out.println("----------------------------");
			}
		}
		if (args.length == 3) {
			branches = fetchGitBranches(args[0], args[1], args[2]); 
			if (branches.size() > 0) {
				System.out.println("\n\nBranch List\n----------------------------");
				branches.forEach(branch -> System.out.println(branch));
				System.out.println("----------------------------");
			}
		}
		if (args.length == 6) {
			AddFile(args[0], args[1], args[2], args[3], args[4], args[5]);
		}

		
	}
	
	/**
	 * Returns short branch names in lexical order, e.g. refs "refs/heads/main" and
	 * "refs/heads/dev" become ["dev", "main"].
	 */
	public static List<String> fetchGitBranches(String gitUrl, String user, String token) {
		List<String> branches = new ArrayList<>();
		
		CredentialsProvider cp = new UsernamePasswordCredentialsProvider(user, token);
		
		try {
			// setHeads(true) limits the listing to refs/heads/, which is why the loop can cut that
			// prefix without checking it.
			Collection<Ref> refs = Git.lsRemoteRepository().setHeads(true).setRemote(gitUrl).setCredentialsProvider(cp).call();
			
			// keep the whole branch name after "refs/heads/", e.g. "feature/x"
			for(Ref ref : refs) {
				branches.add(ref.getName().substring("refs/heads/".length(), ref.getName().length()));
			}
			Collections.sort(branches);
		} catch (InvalidRemoteException e) {
			System.out.println("\nInvalidRemoteException occured in fetchGitBranches" + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (GitAPIException e) {
			System.out.println("\nGitAPIException occurred in fetchGitBranches" + e.getLocalizedMessage());
		}
		
		return branches;
	} 
	

	/**
	 * noCheckOut and dryRun go through Boolean.parseBoolean, so any text other than "true" in any
	 * case counts as false; a failing clone, add or commit throws out of this method.
	 */
	public static void AddFile(String gitUrl, String user, String token, String branch, String noCheckOut, String dryRun) throws GitAPIException, FileNotFoundException {		
		System.out.println("Using Branch:" + branch + " noCheckOut:" + noCheckOut + " dryRun:" + dryRun);
		File file = new File("./repo/");		
		// Refuses to clone when ./repo holds any entry, hidden ones included; a missing
		// folder passes and is created by the clone.
		if (file.isDirectory() && file.list().length > 0) {
			System.out.println("./repo local folder is not empty. Make sure its empty. Look for hidden folders and files");
			return;
		}
		
		CredentialsProvider cp = new UsernamePasswordCredentialsProvider(user, token);		
		// Only the named branch is fetched and made current, so the later push updates that
		// branch.
		Git jgit = Git.cloneRepository().setNoCheckout(Boolean.parseBoolean(noCheckOut))
				.setBranchesToClone(Collections.singleton("refs/heads/"+ branch))
				.setBranch("refs/heads/"+ branch)
				.setURI(gitUrl)
				.setDirectory(new File("./repo"))
				.setCredentialsProvider(cp)
				.call();
		System.out.println("Cloned to ./repo/ with noCheckOut...");
		// Reads HEAD into the index, so the commit keeps the branch's files; writes no working files.
		jgit.reset().call();
		
		// A random UUID name means each run adds a new file instead of editing one already on the
		// branch.
		String filename = "README-" + UUID.randomUUID().toString() + ".md";
		try {
		  // try-with-resources closes the writer, flushing the text before add reads the file.
		  try (FileWriter myWriter = new FileWriter("./repo/" + filename)) {
		    myWriter.write("Files in Java might be tricky, but it is fun enough!");
		  }
		    
		  System.out.println("Successfully created the local file in ./repo/ ...");
		} catch (IOException e) {
		  System.out.println("An error occurred while creating local file...");
		  System.out.println(e.toString());
		}
		
		System.out.println("Adding " + filename + "...");
		jgit.add().addFilepattern(filename).call();
		
		System.out.println("Commiting...");
		// The user value serves as both author name and author email.
		jgit.commit().setAuthor(user, user).setMessage("TestRun").call();
		
		if (Boolean.parseBoolean(dryRun)) {
			System.out.println("Dry running push..");
		} else {
			System.out.println("Running push..");
		}
		
		try {
		    // A dry run leaves the remote untouched, but the commit stays in ./repo.
		    // A refused update doesn't throw; it is only told in the push results.
		    boolean pushed = true;
		    // The push goes through the clone's default remote; each result carries per-ref
		    // statuses, and OK or UP_TO_DATE counts as success.
		    for (PushResult result : jgit.push().setDryRun(Boolean.parseBoolean(dryRun)).setCredentialsProvider(cp).call()) {
		        for (RemoteRefUpdate update : result.getRemoteUpdates()) {
		            if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
		                System.out.println("Push rejected: " + update.getRemoteName() + " " + update.getStatus() + (update.getMessage() == null ? "" : " " + update.getMessage()));
		                pushed = false;
		            }
		        }
		    }
		    if (pushed) {
		        System.out.println("Push validated successfully...");
		    }
		} catch (GitAPIException e) {		    
		    System.out.println(e.toString());
		}
		// Releases the repository; the files stay in ./repo, so a later run refuses to clone until
		// the folder is emptied.
		jgit.close();
	}
}
