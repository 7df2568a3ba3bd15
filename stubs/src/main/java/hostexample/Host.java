// Example that plays the host's part for the HSM connector plug-in (not part of the plug-in):
//   execute MODULE.xml PAYLOAD-FILE   the server runs the module on a message
//   test MODULE.xml                   the server's connection test
//   wizard MODULE.xml --input|--output  the workbench's wizard page for the module
package hostexample;

import com.inubit.ibis.configuration.module.plugins.ConnectorFeatures;
import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.configuration.utils.IBISMessage;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.InubitException;

import de.solnotor.inubit.plugins.hsm.HsmConnectorClient;
import de.solnotor.inubit.plugins.hsm.HsmConnectorPlugin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Host {

    private static final HsmConnectorClient CLIENT = new HsmConnectorClient();
    private static final HsmConnectorPlugin PLUGIN = new HsmConnectorPlugin();

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        ServerComponentRegistry.getInstance().registerConnectorPlugin(CLIENT.getPluginName(), PLUGIN);
        if (args.length < 2) {
            fail("Usage: execute MODULE.xml PAYLOAD-FILE | test MODULE.xml | wizard MODULE.xml --input|--output");
        }
        File moduleFile = new File(args[1]);
        try {
            switch (args[0]) {
                case "execute" -> execute(moduleFile, new File(args[2]));
                case "test" -> {
                    PLUGIN.testConnection(new IBISPluginPropertyHandler(new ModulePropertyHandler(moduleFile)));
                    System.out.println("The connection to the HSM works.");
                }
                case "wizard" -> wizard(moduleFile, "--input".equals(args[2]));
                default -> fail("Unknown command " + args[0]);
            }
        } catch (InubitException e) {
            StringBuilder message = new StringBuilder("Error: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append("\n  caused by: ").append(cause);
            }
            fail(message.toString());
        }
    }

    private static void execute(File moduleFile, File payloadFile) throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler(moduleFile);
        String moduleId = moduleFile.getName();
        System.out.println("System connection identifier: "
                + PLUGIN.getSystemConnectionIdentifier(moduleId, moduleId, new IBISPluginPropertyHandler(module)));
        System.out.println("Module variable names: " + PLUGIN.getModuleVariableNames());
        System.out.println("Module variables: "
                + PLUGIN.getModuleVariables(module).stream().map(IBISModuleVariableInfo::getName).toList());

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream workflowOutput = new ByteArrayOutputStream();
        try (InputStream payload = new FileInputStream(payloadFile)) {
            PLUGIN.execute(new InputStream[]{payload},
                    new InputStream[]{xmlStream(module), xmlStream(new ModulePropertyHandler())},
                    new OutputStream[]{output},
                    new OutputStream[]{new ByteArrayOutputStream(), workflowOutput});
        }
        System.out.println("Output message:\n" + output.toString(StandardCharsets.UTF_8));
        System.out.println("Workflow properties:\n" + workflowOutput.toString(StandardCharsets.UTF_8));
    }

    private static InputStream xmlStream(ModulePropertyHandler properties) {
        return new ByteArrayInputStream(properties.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    private static void wizard(File moduleFile, boolean input) throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler(moduleFile);
        ConnectorFeatures features = CLIENT.getFeatures(module);
        if (input ? !features.isInputConnector() : !features.isOutputConnector()) {
            fail(CLIENT.getPluginName() + " offers no " + (input ? "input" : "output") + " connector");
        }
        module.setProperty("InputConnector", input);
        ModuleEditorWizardDispatcherPanel dispatcher = (ModuleEditorWizardDispatcherPanel) CLIENT.getFirstWizardPanel();
        dispatcher.setModel(module);
        ConnectorWizardBasePanel page = (ConnectorWizardBasePanel) dispatcher.createNextPanel();
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            page.open(moduleFile.exists() ? ConnectorWizardBasePanel.Mode.EDIT : ConnectorWizardBasePanel.Mode.NEW);
            JFrame frame = new JFrame(CLIENT.getPluginName() + ": " + page.getTitle());
            JButton finish = new JButton("Finish");
            finish.addActionListener(e -> {
                WizardErrors errors = page.finish();
                if (errors.getErrors().isEmpty()) {
                    System.out.println("Saved " + moduleFile);
                    frame.dispose();
                } else {
                    IBISMessage.getInstance().showError(frame, String.join("\n", errors.getErrors()));
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> frame.dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(finish);
            buttons.add(cancel);
            frame.add(new JLabel(page.getDescription()), BorderLayout.NORTH);
            frame.add(page, BorderLayout.CENTER);
            frame.add(buttons, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    closed.countDown();
                }
            });
            frame.pack();
            frame.setVisible(true);
        });
        closed.await();
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
