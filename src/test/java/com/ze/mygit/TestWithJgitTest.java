/*
 * Runs TestWithJgit.main end to end. setUp builds a one-commit work repository with three extra
 * branches and clones it bare as the remote. Each test calls run with a list of arguments: URL,
 * then user, token, branch and two flags. Then commit and files read back what reached the bare
 * remote. All tests share ./repo relative to the working directory, which setUp deletes first so
 * that each run starts with no local clone.
 */
package com.ze.mygit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the jobs through main against a bare repository (main holding a.txt, dev, feature/x and
// bugfix/x); ./repo lies under target/ (Surefire's working directory).
class TestWithJgitTest {
	/**
	 * Branches are expected in plain string order, so bugfix/x comes before dev and feature/x
	 * before main.
	 */
	static final String LIST = "Branch List\n----------------------------\nbugfix/x\ndev\nfeature/x\nmain\n----------------------------";
	static final String TEXT = "Files in Java might be tricky, but it is fun enough!";
	File bare;
	ObjectId start;

	@BeforeEach
	void setUp(@TempDir File dir) throws Exception {
		// SKIP_MISSING lets the very first run pass when ./repo does not exist yet. ./repo lies
		// outside the TempDir, so it would otherwise survive from the previous test.
		FileUtils.delete(new File("repo"), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
		File work = new File(dir, "work");
		try (Git git = Git.init().setInitialBranch("main").setDirectory(work).call()) {
			Files.writeString(new File(work, "a.txt").toPath(), "a");
			git.add().addFilepattern("a.txt").call();
			start = git.commit().setMessage("init").call();
			git.branchCreate().setName("dev").call();
			git.branchCreate().setName("feature/x").call();
			git.branchCreate().setName("bugfix/x").call();
		}
		bare = new File(dir, "remote.git");
		// A bare clone copies the work branches as its own refs/heads entries, so the remote holds
		// all four branches. The returned Git is closed at once.
		Git.cloneRepository().setBare(true).setURI(work.toURI().toString()).setDirectory(bare).call().close();
	}

	/**
	 * Captures everything main prints and returns it as text. The finally block restores
	 * System.out even when main throws, so later output is not lost into the buffer.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, UTF_8));
		try {
			TestWithJgit.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString(UTF_8);
	}

	static RevCommit commit(File dir, String rev) throws Exception {
		try (Git git = Git.open(dir); RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(git.getRepository().resolve(rev));
		}
	}

	// The files of a commit by path, with their text.
	static Map<String, String> files(File dir, RevCommit commit) throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (Repository repo = Git.open(dir).getRepository(); TreeWalk walk = new TreeWalk(repo)) {
			walk.addTree(commit.getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				// Index 0 is the only tree added, so each entry's object is the file blob whose
				// bytes are read as UTF-8.
				files.put(walk.getPathString(), new String(repo.open(walk.getObjectId(0)).getBytes(), UTF_8));
			}
		}
		return files;
	}

	@Test
	void urlListsBranchesSorted() throws Exception {
		assertTrue(run(bare.getPath()).contains(LIST));
		// A path inside the bare repository that is not itself a repository should make main print
		// its exception message instead of a branch list.
		String missing = run(new File(bare, "missing").getPath());
		assertTrue(missing.contains("Exception occur"), missing);
		assertFalse(missing.contains("Branch List"));
	}

	@Test
	void urlUserTokenListsBranches() throws Exception {
		assertTrue(run(bare.toURI().toString(), "user", "token").contains(LIST));
	}

	@Test
	void addFilePushesOneCommitByUser() throws Exception {
		run(bare.getPath(), "tester", "token", "main", "false", "false");
		RevCommit head = commit(bare, "main");
		// The parent check proves the push added exactly one commit directly on top of the initial
		// one.
		assertEquals(start, head.getParent(0));
		assertEquals("tester", head.getAuthorIdent().getName());
		Map<String, String> files = files(bare, head);
		assertEquals("a", files.remove("a.txt"));
		assertEquals(1, files.size());
		// The 36 characters fit a hyphenated UUID: 32 hex digits plus 4 hyphens.
		assertTrue(files.keySet().iterator().next().matches("README-[-0-9a-f]{36}\\.md"));
		assertEquals(TEXT, files.values().iterator().next());
		// A remote that refuses the update (its main ref locked) is not told as pushed.
		FileUtils.delete(new File("repo"), FileUtils.RECURSIVE);
		// The lock file blocks the remote's main ref update, so the push is refused even though
		// the local commit succeeds.
		new File(bare, "refs/heads/main.lock").createNewFile();
		String refused = run(bare.getPath(), "tester", "token", "main", "false", "false");
		assertTrue(refused.contains("Push rejected: refs/heads/main"), refused);
		assertFalse(refused.contains("Push validated successfully"));
	}

	@Test
	void noCheckoutKeepsTheBranchFiles() throws Exception {
		run(bare.getPath(), "tester", "token", "main", "true", "false");
		Map<String, String> files = files(bare, commit(bare, "main"));
		assertEquals("a", files.get("a.txt"));
		// The count of 2 is a.txt plus the generated README.
		assertEquals(2, files.size());
		assertFalse(new File("repo/a.txt").exists());
	}

	@Test
	void dryRunLeavesTheRemote() throws Exception {
		run(bare.getPath(), "tester", "token", "main", "false", "true");
		assertEquals(start, commit(bare, "main"));
		// A dry run still commits locally: ./repo's HEAD sits one commit past start while the
		// remote's main stays unchanged.
		assertEquals(start, commit(new File("repo"), "HEAD").getParent(0));
	}

	@Test
	void nonEmptyRepoIsRefused() throws Exception {
		new File("repo").mkdir();
		Files.writeString(new File("repo/left.txt").toPath(), "x");
		assertTrue(run(bare.getPath(), "tester", "token", "main", "false", "false")
				.contains("./repo local folder is not empty."));
		// The missing .git shows that main stops before cloning into the non-empty folder.
		assertFalse(new File("repo/.git").exists());
		assertEquals(start, commit(bare, "main"));
	}
}
